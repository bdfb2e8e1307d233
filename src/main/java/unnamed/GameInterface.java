package unnamed;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class GameInterface extends InterfaceDefinition {

  public GameInterface(int id) {
    super(id);
  }
  
  public GameInterface(int id, ComponentDefinition[] definitions) {
    super(id, definitions);
  }


  @Override
  public final void load(DefinitionCache repository) {}

  
  @Override
  protected final void setDefinitions(ComponentDefinition[] definitions) {
    /*
     * objectMap maps every definition of the set by its component id, so children
     * can be looked up directly instead of iterating through the tree.
     */
    
    Map<Integer, ComponentDefinition> objectMap = new HashMap<Integer, ComponentDefinition>(definitions.length);
    // Empty slots are skipped here as in the loops below.
    for (ComponentDefinition o : definitions) {
      if (o != null) {
        objectMap.put(o.id, o);
      }
    }
    
    Map<Integer, Component> components = new HashMap<Integer, Component>(definitions.length);
    for (ComponentDefinition o : definitions) {
      
      if (o == null) {
        continue;
      }
      
      Component parentComponent;
      // A component may already exist because an earlier parent created it as a child, so it is
      // reused rather than duplicated.
      if ((parentComponent = components.get(o.id)) == null) {
        components.put((parentComponent = new Component(o)).getId(), parentComponent);
      }
      
      if (o.children == null) {
        continue;
      }
      
      for (int i = 0; i < o.children.length; i++) {
        ComponentDefinition childDefinition = objectMap.get(o.children[i]);
        if (childDefinition == null) {
          continue;
        }
        
        boolean freshObject = false;
        
        Component child = components.get(childDefinition.id);
        if (child == null) {
          components.put(childDefinition.id, child = new Component(childDefinition));
          freshObject = true;
        }
        
        /*
         * If this isn't a fresh object, the provided childX/childY may differ.
         * Clone again, keeping these values consistent.
         */
        if (!freshObject && (childDefinition.originalX != o.childX[i] || childDefinition.originalY != o.childY[i])) {
          childDefinition = InterfaceTools.cloneObject(childDefinition);
          child = new Component(childDefinition);
        }
        
        // These writes land on the clone when one was made, leaving the first parent's definition
        // untouched.
        childDefinition.parentId = parentComponent.getId();
        childDefinition.originalX = o.childX[i];
        childDefinition.originalY = o.childY[i];
        
        parentComponent.children.add(child);
      }
    }
    
    /*
     * We need to build the hierarchy based off root components exclusively.
     * Some children may have had other components assigned as children, so we have
     * to remove those later on.
     */
    for (ComponentDefinition o : definitions) {
      if (o == null) {
        continue;
      }
      if (o.parentId != -1) {
        components.remove(o.id);
      }
      if (o.children == null) {
        continue;
      }
      for (int i : o.children) {
        components.remove(i);
      }
    }
    
    // Roots come out in HashMap order, not in definition order.
    this.roots.addAll(components.values());
    // The interface's own container (stored with the group marker) goes first, since callers
    // take roots.get(0) as the interface's base container.
    this.roots.sort(Comparator.comparing(root -> root.definition.id != root.definition.noFuckingIdea));
  }

  
  /**
   * Encodes decoded game interface data back to its cache format.
   */
  public final void encode() {
    for (Component component : this.getAllComponents()) {
      ComponentDefinition o = component.definition;
      /*
       * Encode component data that may have been temporarily decoded.
       * Text fields get their font offset and alignment back, sprite names are dropped.
       */
      switch (o.type) {
        case 7: // inventory text
        case 4: // text
          // Reverses the 494 subtracted in decode; encoding twice without decoding shifts the font
          // id twice.
          o.fontId += 494;
          if (o.centeredText) {
            o.horizontalTextAlignment = 1;
            o.verticalTextAlignment = 1;
          }
          o.centeredText = false;
          // Turns the editable "\n" escape back into the stored "<br>" tag, the inverse of decode.
          o.text = o.text.replace("\\n", "<br>");
          break;
          
        case 5: // sprite
          o.spriteIdName = null;
          o.spriteIndex = 0;
          o.secondarySpriteIdName = null;
          o.secondarySpriteId = -1;
          o.secondarySpriteIndex = 0;
          break;
      }
      
      // Script data is always dropped on encode, whatever the component type.
      o.scriptInstructions = null;
      o.scriptOperators = null;
      o.scriptDefaults = null;        
    }
  }

  /**
   * Decodes game interface data to ease editing of interface data.
   */
  public final void decode() {
    for (Component component : this.getAllComponents()) {
      ComponentDefinition o = component.definition;
      /*
       * Reset resize and position modes to 0.
       */
      o.horizontalResizeMode = 0;
      o.verticalResizeMode = 0;
      o.horizontalPositionMode = 0;
      o.verticalPositionMode = 0;
      
      switch (o.type) {
        case 4: // text
        case 7:
          // Fonts are stored offset by 494; any result outside 0..3 falls back to 0, so decode then
          // encode returns 494 for such fonts, not the stored id.
          o.fontId -= 494;
          if (o.fontId < 0 || o.fontId > 3) {
            o.fontId = 0;
          }
          // Either axis being centred becomes a single centredText flag; encode restores both axes
          // as 1, so one-axis centring is not kept.
          if (o.horizontalTextAlignment == 1 || o.verticalTextAlignment == 1) {
            o.centeredText = true;
          }
         o.text = o.text.replace("<br>", "\\n");
         o.horizontalTextAlignment = 0;
         o.verticalTextAlignment = 0;
          break;
          
        case 5: // sprite
          o.repeatSprite = false;
          o.flipHorizontally = false;
          o.flipVertically = false;
          o.spriteRotation = 0;
          o.shadowColor = 0;
          o.borderThickness = 0;
          break;
          
        case 6: // model
          // The model offset is folded into the position, e.g. originalX 10 with offsetX 4 becomes
          // 14 with offset 0.
          o.originalX += o.offsetX;
          o.originalY += o.offsetY;
          o.offsetX = 0;
          o.offsetY = 0;
          o.rotationZ = 0;
          o.modelHeightOverride = 0;
          o.modelFlag = false;
          o.secondaryModelId = -1;
          break;
      }  
      
      /*
       * Clear all listeners.
       */
      o.onLoadListener = null;
      o.onMouseOverListener = null;
      o.onMouseLeaveListener = null;
      o.onTargetLeaveListener = null;
      o.onTargetEnterListener = null;
      o.onVarTransmitListener = null;
      o.onInvTransmitListener = null;
      o.onStatTransmitListener = null;
      o.onTimerListener = null;
      o.onOpListener = null;
      o.itemOnItemScript = null;
      o.onMouseRepeatListener = null;
      o.onClickListener = null;
      o.onClickRepeatListener = null;
      o.onReleaseListener = null;
      o.onDragListener = null;
      o.onHoldListener = null;
      o.onDragCompleteListener = null;
      o.onScrollWheelListener = null;
      o.globalConfigChangedScript = null;
      o.globalStringChangedScript = null;
      
      /*
       * Clear all transmit triggers.
       */
      o.varTransmitTriggers = null;
      o.invTransmitTriggers = null;
      o.statTransmitTriggers = null;
      o.globalConfigTrigger = null;
      o.globalStringTrigger = null;
    }
  }
  
}
