package unnamed;

import etc.Main;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One interface component: every value the component codecs read and write, plus the state the
 * renderer lays out and draws with. The codec chosen for the cache (see DefinitionCache) decides
 * which of these fields are stored. All state is declared here, not inherited, because copies and
 * the property table work on the declared fields only. Fields marked transient are layout results
 * that the renderer recomputes on every draw, or flags the decoder derives; they are not stored
 * and are left out of the property table.
 */
public class ComponentDefinition {

    /*
     * Identity and tree.
     */

    /**
     * The interface id in the high 16 bits and the component index in the low 16 bits. 317 ids
     * are plain global ids below 65536.
     */
    public int id;

    /**
     * The full id of the parent component, or -1 for a top-level component.
     */
    @EditorHint(editor = EditorKind.COMBOBOX)
    public int parentId = -1;

    /**
     * The 317 interface (group) this component was stored under. When it equals the id, the
     * component is the interface's own container and its record starts with the group marker.
     */
    public int noFuckingIdea = -1;

    /**
     * Set for the newer layouts (and for every 317 or RS2 IF3 component); the codecs that know two
     * layouts write the newer one when it is set.
     */
    public boolean active;

    /**
     * The version byte of RS2 components from revision 581 on; -1 where there is none.
     */
    public int magic = -1;

    /**
     * names[i] labels intValues[i], so type 1 shows as "Unknown" and 9 as "Line".
     */
    @EditorHint(editor = EditorKind.COMBOBOX, intValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            names = {"Container", "Unknown", "Inventory", "Rectangle", "Text", "Sprite", "Model", "Inventory text", "Tooltip text", "Line"})
    public int type;

    /**
     * The 317 and IF1 button type.
     */
    public int optionType;

    public int contentType;

    /*
     * Geometry and layout.
     */

    public int originalX;

    public int originalY;

    public int originalWidth;

    public int originalHeight;

    public int horizontalResizeMode;

    public int verticalResizeMode;

    public int horizontalPositionMode;

    public int verticalPositionMode;

    /**
     * The aspect ratio used by resize mode 4.
     */
    public int minWidth;

    public int minHeight;

    /**
     * The resolved size and position, computed by the renderer's layout.
     */
    public transient int width;

    public transient int height;

    public transient int relativeX;

    public transient int relativeY;

    public transient int absoluteX;

    public transient int absoluteY;

    public int scrollX;

    public int scrollY;

    public int scrollWidth;

    public int scrollHeight;

    public boolean hidden;

    public boolean scrollable;

    /*
     * Sprites.
     */

    @EditorHint(editor = EditorKind.SPRITE_PICKER)
    public int spriteId = -1;

    @EditorHint(editor = EditorKind.SPRITE_PICKER)
    public int secondarySpriteId = -1;

    /**
     * The 317 media sprite names, in the form "name,index".
     */
    public String spriteIdName;

    public String secondarySpriteIdName;

    public int spriteIndex;

    public int secondarySpriteIndex;

    public int spriteRotation;

    public boolean repeatSprite;

    public boolean tileSprite;

    public boolean transparentSprite;

    @EditorHint(editor = EditorKind.SLIDER)
    public int alpha;

    public int borderThickness;

    @EditorHint(editor = EditorKind.COLOR_PICKER)
    public int shadowColor;

    public boolean flipVertically;

    public boolean flipHorizontally;

    /*
     * Text.
     */

    public String text = "";

    public String secondaryText = "";

    @EditorHint(editor = EditorKind.COMBOBOX)
    public int fontId = -1;

    @EditorHint(editor = EditorKind.COLOR_PICKER)
    public int textColor;

    @EditorHint(editor = EditorKind.COLOR_PICKER)
    public int secondaryColor;

    @EditorHint(editor = EditorKind.COLOR_PICKER)
    public int defaultHoverColor;

    @EditorHint(editor = EditorKind.COLOR_PICKER)
    public int secondaryHoverColor;

    public int lineHeight;

    public int horizontalTextAlignment;

    public int verticalTextAlignment;

    public boolean centeredText;

    public boolean shaded;

    public boolean textFlag;

    public int textExtra;

    /**
     * The string RS2 components carry when bit 0x80 of their type byte is set, or null.
     */
    public String extraText;

    /*
     * Models.
     */

    public int modelType;

    public int secondaryModelType;

    @EditorHint(editor = EditorKind.MODEL_PICKER)
    public int modelId = -1;

    @EditorHint(editor = EditorKind.MODEL_PICKER)
    public int secondaryModelId = -1;

    public int animationId = -1;

    public int secondaryAnimationId = -1;

    public int modelZoom = 100;

    public int rotationX;

    public int rotationY;

    public int rotationZ;

    public int offsetX;

    public int offsetY;

    public boolean modelFlag;

    public int modelHeightOverride;

    public int modelShortY;

    public boolean modelFlag2;

    public boolean modelOffsetMode;

    public boolean modelRotateFlag;

    public boolean modelFlag3;

    public int modelOffsetZ;

    public int viewportWidth;

    public int viewportHeight;

    /*
     * Rectangles and lines.
     */

    public boolean filled;

    public int lineWidth;

    public boolean mirrored;

    /*
     * Inventories. The sprite slot and action arrays always exist, so a component made or retyped
     * in the editor encodes like a decoded one.
     */

    public int[] inventoryIds;

    public int[] inventoryAmounts;

    public int paddingX;

    public int paddingY;

    public int[] inventorySpriteX = new int[20];

    public int[] inventorySpriteY = new int[20];

    public int[] inventorySpriteIds = new int[20];

    public String[] inventorySpriteNames = new String[20];

    public String[] configActions = new String[5];

    public boolean swappableItems;

    public boolean hasActions;

    public boolean usableItems;

    public boolean replaceItems;

    public String targetVerb = "";

    public String spellName = "";

    public int optionAttributes;

    public int unknown1;

    public int unknown2;

    /*
     * 317 and IF1 scripts and tooltips.
     */

    @EditorHint(editor = EditorKind.COMBOBOX)
    public int hoverId = -1;

    public int[] scriptOperators;

    public int[] scriptDefaults;

    public int[][] scriptInstructions;

    public String writtenTooltip = "";

    public String tooltip = "";

    /*
     * Options, keys and settings.
     */

    public ComponentSettings interfaceProperties = new ComponentSettings();

    public String applyText = "";

    public String[] options;

    public int[] optionCursors;

    public String targetName;

    public int dragDeadZone;

    public int dragDeadTime;

    public boolean dragRenderBehavior;

    public int minSetting;

    public int maxSetting;

    public int settingHash;

    /**
     * The parameters: integer or string values by key.
     */
    public Map<Integer, Object> map = new LinkedHashMap<>();

    public byte[][] keyCodes;

    public byte[][] keyModifiers;

    public int[] keyRepeats;

    public transient boolean hasKeyModifier;

    public transient boolean hasListener;

    /*
     * Listeners: the script id in slot 0, then its arguments (Integer or String). null means none.
     */

    public Object[] onLoadListener;

    public Object[] onMouseOverListener;

    public Object[] onMouseLeaveListener;

    public Object[] onTargetLeaveListener;

    public Object[] onTargetEnterListener;

    public Object[] onVarTransmitListener;

    public Object[] onInvTransmitListener;

    public Object[] onStatTransmitListener;

    public Object[] onTimerListener;

    public Object[] onOpListener;

    public Object[] itemOnItemScript;

    public Object[] onMouseRepeatListener;

    public Object[] onClickListener;

    public Object[] onClickRepeatListener;

    public Object[] onReleaseListener;

    public Object[] onDragListener;

    public Object[] onHoldListener;

    public Object[] onDragCompleteListener;

    public Object[] onScrollWheelListener;

    public Object[] globalConfigChangedScript;

    public Object[] globalStringChangedScript;

    public int[] varTransmitTriggers;

    public int[] invTransmitTriggers;

    public int[] statTransmitTriggers;

    public int[] globalConfigTrigger;

    public int[] globalStringTrigger;

    /*
     * 317 container children: ids and positions.
     */

    public int[] children;

    public int[] childX;

    public int[] childY;

    /*
     * Renderer state that no codec stores.
     */

    /**
     * The item shown instead of the text, sprite or model, or -1.
     */
    public int itemId = -1;

    /**
     * The amount of itemId.
     */
    public int anInt1778;

    public boolean aBool1716;

    /**
     * The sprite is drawn only while this is -1.
     */
    public int anInt1718 = -1;

    /**
     * The model tint: amount (0 = off) and its three colour components.
     */
    public int anInt1705;

    public int anInt1687;

    public int anInt1672;

    public int anInt1704;

    public boolean aBool1757;

    public int anInt1613;

    public int anInt1685;

    {
        // Slot sprite ids start at -1, the same "no sprite" value as spriteId; a new int array
        // would hold 0.
        Arrays.fill(inventorySpriteIds, -1);
    }

    public ComponentDefinition(int id) {
        this.id = id;
    }

    public ComponentDefinition() {
        this(0);
    }

    /**
     * The component index within its interface: the low 16 bits of the id.
     */
    public int getId() {
        // Example: id 0x00120005 (interface 18, component 5) gives 5.
        return id & 0xFFFF;
    }

    /**
     * Decodes this component from file (id & 0xFFFF) of group (id >>> 16) in the interfaces
     * index, with the cache's component codec.
     */
    public void load(DefinitionCache cache) {
        // Example: id 0x00120005 reads file 5 of group 18.
        byte[] data = cache.getIndex(ArchiveIds.workingIndex).getArchive(id >>> 16, false).getFile(id & 0xFFFF).data;
        cache.definitionLoader.decode(cache, this, new ByteReader(data));
    }

    /**
     * Encodes this component for the cache open in the editor.
     */
    public byte[] encode() {
        // Goes through the main controller's cache; use encode(cache) to encode with another
        // cache's codec.
        return encode(Main.controller.cache);
    }

    public byte[] encode(DefinitionCache cache) {
        return cache.definitionLoader.encode(cache, this);
    }

    /**
     * Moves this component, and its parent reference, into the given interface.
     */
    public void setInterfaceId(int interfaceId) {
        // The old interface bits are dropped: interfaceId 7 turns 0x00120005 into 0x00070005.
        // interfaceId has to fit in 16 bits, or the shift spills past the int.
        id = (interfaceId << 16) + (id & 0xFFFF);
        if (parentId != -1) {
            // A top-level component keeps parentId -1; only a real parent reference moves into the
            // new interface.
            parentId = (interfaceId << 16) + (parentId & 0xFFFF);
        }
    }

    /**
     * The fields shown in the property table: every declared field but the transient ones.
     */
    public Field[] getFields() {
        List<Field> fields = new ArrayList<>();
        // Only this class's own fields are listed, and getDeclaredFields gives them in no
        // guaranteed order.
        for (Field field : ComponentDefinition.class.getDeclaredFields()) {
            if (!Modifier.isTransient(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * The 21 listener arrays themselves (not copies), so callers can rewrite their entries.
     */
    public Object[][] getHooks() {
        // The order is fixed: index 0 is onLoadListener and 20 is globalStringChangedScript. A
        // null listener gives a null entry. Putting a new array into a slot leaves the field
        // unchanged.
        return new Object[][] { onLoadListener, onMouseOverListener, onMouseLeaveListener, onTargetLeaveListener,
                onTargetEnterListener, onVarTransmitListener, onInvTransmitListener, onStatTransmitListener,
                onTimerListener, onOpListener, itemOnItemScript, onMouseRepeatListener, onClickListener,
                onClickRepeatListener, onReleaseListener, onDragListener, onHoldListener, onDragCompleteListener,
                onScrollWheelListener, globalConfigChangedScript, globalStringChangedScript };
    }

    /**
     * The fonts built so far by font id, for the cache in fontCache; a font that could not be
     * loaded is kept as null, so it is not tried again on every drawing.
     */
    private static final Map<Integer, BitmapFont> fonts = new LinkedHashMap<>();
    /**
     * The cache the fonts in the map were built for.
     */
    private static DefinitionCache fontCache;

    /**
     * Gives this component's font, built once per font id and cache: its metrics and, when the
     * metrics carry no glyph pixels, the frames of the sprite group with the font's id as glyphs.
     * Null when the component has no font or it cannot be loaded.
     */
    public BitmapFont getFont(DefinitionCache cache, CanvasRenderer toolkit) {
        if (fontId < 0) {
            return null;
        }
        // Caches are compared by identity, so any other cache instance empties the map and
        // rebuilds every font.
        if (fontCache != cache) {
            fonts.clear();
            fontCache = cache;
        }
        // containsKey rather than a null check, so a font stored as null after a failure is not
        // tried again.
        if (!fonts.containsKey(fontId)) {
            BitmapFont font = null;
            try {
                FontMetrics metrics = cache.loadFontMetrics(fontId);
                IndexedSprite[] glyphs = null;
                // Metrics that carry their own glyph pixels need no sprites. Otherwise frame i
                // becomes glyph i.
                if (metrics.glyphPixels == null) {
                    Sprite2[] frames = cache.loadSpriteGroup(fontId).getSprites();
                    glyphs = new IndexedSprite[frames.length];
                    for (int i = 0; i < frames.length; i++) {
                        // A frame that is not paletted leaves its glyph null.
                        if (frames[i] instanceof IndexedSprite) {
                            glyphs[i] = (IndexedSprite) frames[i];
                        }
                    }
                }
                font = toolkit.createFont(metrics, glyphs, true);
            } catch (Exception ex) {
                // Any failure is logged once, and the font id then maps to null.
                ApplicationLog.log("Font " + fontId + " could not be loaded: " + ex);
            }
            fonts.put(fontId, font);
        }
        return fonts.get(fontId);
    }

    /**
     * Gives this component's sprite: frame 0 of the group spriteId or, in 317 caches, the frame
     * spriteIdName names ("group,frame"). It is flipped as the component says, outlined when
     * borderThickness is 1 (dark) or 2 (dark, then white), and shadowed in shadowColor when that
     * is not 0. Null when there is none or it cannot be loaded.
     */
    public Sprite getSprite(DefinitionCache cache, CanvasRenderer toolkit) {
        Sprite2 frame = null;
        try {
            if (cache.is317()) {
                if (spriteIdName != null && spriteIdName.lastIndexOf(',') != -1) {
                    // The last comma splits the name, so "a,b,3" names frame 3 of group "a,b".
                    int comma = spriteIdName.lastIndexOf(',');
                    SpriteGroup group = cache.loadSpriteGroupByName(spriteIdName.substring(0, comma));
                    // A frame number that is not a number throws NumberFormatException, which is a
                    // RuntimeException and ends in null below.
                    frame = group == null ? null : group.getSprite(Integer.parseInt(spriteIdName.substring(comma + 1)));
                }
            } else if (spriteId >= 0) {
                frame = cache.loadSpriteGroup(spriteId).getSprite(0);
            }
        } catch (RuntimeException ex) {
            // A missing group, a bad frame number or a parse error all give no sprite.
            return null;
        }
        if (frame == null) {
            return null;
        }
        // Nothing to change, so the frame goes to the toolkit as it is, without the box copy.
        if (!flipHorizontally && !flipVertically && borderThickness <= 0 && shadowColor == 0) {
            return toolkit.loadSprite(frame, true);
        }
        // The frame is laid out in the whole box of its group, so flipping mirrors its margins too.
        int width = frame.getOffsetX() + frame.getWidth() + frame.getRightMargin();
        int height = frame.getOffsetY() + frame.getHeight() + frame.getBottomMargin();
        // Box pixels outside the frame stay 0, which is fully transparent. Example: offset 2,
        // width 10 and right margin 3 give a box 15 wide, and when flipped horizontally, frame x 0
        // lands at box x 15 - 1 - 2 = 12.
        int[] box = new int[width * height];
        // An empty frame still gives a box as large as its margins, so the outline and shadow run
        // on a blank image.
        if (frame.getWidth() > 0 && frame.getHeight() > 0) {
            int[] pixels = frame.getPixels();
            for (int y = 0; y < frame.getHeight(); y++) {
                for (int x = 0; x < frame.getWidth(); x++) {
                    int boxX = frame.getOffsetX() + x;
                    int boxY = frame.getOffsetY() + y;
                    if (flipHorizontally) {
                        boxX = width - 1 - boxX;
                    }
                    if (flipVertically) {
                        boxY = height - 1 - boxY;
                    }
                    // The source row stride is the frame width; the target row stride is the box
                    // width.
                    box[boxY * width + boxX] = pixels[y * frame.getWidth() + x];
                }
            }
        }
        if (borderThickness >= 1) {
            // With thickness 2 both outlines run, this one first.
            Sprite.outline(box, width, height, 0xFF000001);
        }
        if (borderThickness >= 2) {
            Sprite.outline(box, width, height, 0xFFFFFFFF);
        }
        if (shadowColor != 0) {
            // Alpha is forced to opaque, so shadowColor only has to hold the RGB.
            Sprite.shadow(box, width, height, 0xFF000000 | shadowColor);
        }
        return toolkit.loadSprite(new EmptySprite(width, height, box), true);
    }

    /**
     * Gives this component's model (modelId), scaled up to the current units when it is of an
     * older version. Null when it has none or it cannot be loaded.
     */
    public RenderableModel getModel(CanvasRenderer toolkit, int flags) {
        // modelId -1 means no model.
        if (modelId < 0) {
            return null;
        }
        // Always the main controller's cache, whatever cache the component came from.
        ArrayConverter model = Main.controller.cache.loadModelDefinition(modelId);
        // A model without vertex data cannot be drawn.
        if (model == null || model.vertexX == null) {
            return null;
        }
        // Models below version 13 are scaled up before the toolkit gets them.
        if (model.modelVersion < 13) {
            model.scaleUp();
        }
        return toolkit.createModel(model, flags, Graphics3D.renderContext, 64, 768);
    }

}
