/*
 * Holds static helpers for an interface editor: JavaFX dialogs, layout and drawing of interface
 * component trees, binary import and export of an interface with its sprites and models, and a
 * reflective deep clone. Drawing is a two-pass job started by applyWindowSize: layoutComponents
 * sets each definition's width, height and relativeX/Y against its parent's bounds, then
 * drawComponents reads those values to paint onto the shared canvas renderer and records
 * absoluteX/Y. Both passes find children by matching a definition's parentId against the
 * container's id, searching the flat list and the container's own children list. Main.controller's
 * cache and renderer are the shared state; loadInterface changes the cache's revision and font ids
 * while decoding and then puts them back. saveInterface and readInterface share one layout: a
 * loader type byte, a revision short, then components, sprites and models, each list prefixed by
 * an unsigned short count.
 */
package unnamed;

import etc.Main;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;

public final class InterfaceTools {
    /**
     * Returns as soon as the alert is on screen, because showAlert calls show rather than
     * showAndWait.
     */
    public static void showInformation(String title, String header, String content) {
        showAlert(Alert.AlertType.INFORMATION, title, header, content);
    }
    /**
     * Builds an alert of the given type, gives its window the icons of the main stage and shows it
     * without blocking the caller.
     */
    public static Optional<ButtonType> showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().addAll(Main.stage.getIcons());
        alert.show();
        return null;
    }

    /**
     * Blocks until the user presses one of two custom buttons and returns true only for the first
     * of them.
     */
    public static boolean showConfirm(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.getDialogPane().setPrefSize(500, 200);
        ButtonType yes = new ButtonType("Yes, I wan to continue");
        ButtonType no = new ButtonType("No, I want to stop");
        // setAll drops the alert type's default buttons, so only these two can close the dialog
        // through a button; the result is compared by identity with the local yes instance.
        alert.getButtonTypes().setAll(yes, no);
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().addAll(Main.stage.getIcons());
        // get is called on the Optional directly, so the dialog must close with a button result
        // for this line to succeed.
        if (alert.showAndWait().get() == yes) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a blocking error alert whose expandable area holds the complete stack trace of ex,
     * captured as text first.
     */
    public static void showException(Exception ex) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Exception Dialog");
        alert.setHeaderText("An exception has occurred.");
        alert.setContentText("View the text below for more information");

        // Create expandable Exception.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes through pw into sw, so the trace text is only available from sw
        // after this call.
        ex.printStackTrace(pw);
        String exceptionText = sw.toString();

        Label label = new Label("The exception stacktrace was:");

        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // The unbounded max sizes and ALWAYS grow priorities let the text area fill the grid when
        // the user expands or resizes the dialog.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

        // Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);

        // Unlike showAlert, this blocks until the error dialog is closed.
        alert.showAndWait();
    }

    /**
     * Returns the entered text, or null when the dialog is cancelled; a null initialName starts
     * the editor empty, and the prompt text is visible only while the field is empty.
     */
    public static String showTextInput(String title, String header, String content, String initialName) {
        String defaultValue = initialName == null ? "" : initialName;
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        dialog.getEditor().setPromptText("Enter a value...");
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(content);
        Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }

    public int defaultWidth = 64;
    public int unsetValue = -1;
    public int defaultHeight = 64;
    public int minScale = 1;
    public int maxScale = 2;
    public boolean enabled = false;
    
    /**
     * Lays out and draws every root component of anInterface inside a windowWidth by windowHeight
     * area, starting at parentId -1 with zero offsets and the whole window as the clip. In a 317
     * cache the first root's originalWidth and originalHeight are swapped for the window size
     * during both passes, so a root with resize mode 0 takes exactly the window size, and are put
     * back afterwards.
     */
    public static void applyWindowSize(InterfaceDefinition anInterface, int windowWidth, int windowHeight) {
    	DefinitionCache cache = Main.controller.cache;
    	// The -1 values are only written back inside the second is317 block, which runs only when
    	// the first block has replaced them with the real sizes.
    	int oldPrimaryWidth = -1;
    	int oldPrimaryHeight = -1;
    	if(cache.is317()) {
    		// In a 317 cache the interface must have at least one root, since get(0) throws on an
    		// empty list.
    		final Component primaryComponent = anInterface.roots.get(0);
    		final ComponentDefinition interfaceComponentDefinition = primaryComponent.definition;
    		oldPrimaryWidth = interfaceComponentDefinition.originalWidth;
    		oldPrimaryHeight = interfaceComponentDefinition.originalHeight;
    		interfaceComponentDefinition.originalWidth = windowWidth;
    		interfaceComponentDefinition.originalHeight = windowHeight;
    	}
    	// Layout has to come first: drawComponents reads the width, height and relativeX/Y that
    	// this pass writes into each definition.
    	layoutComponents(anInterface.roots, -1, windowWidth, windowHeight, false);
    	// The roots are drawn with parentId -1, a clip from (0, 0) to the window size and zero
    	// render offsets, so relativeX/Y of a root become its screen position.
    	drawComponents(anInterface.roots.toArray(new Component[0]), -1, 0, 0, windowWidth, windowHeight, 0, 0, false);
    	// The original size is restored only after drawing, so both passes see the window size on
    	// the first root.
    	if(cache.is317()) {
    		Component primaryComponent = anInterface.roots.get(0);
    		primaryComponent.definition.originalWidth = oldPrimaryWidth;
    		primaryComponent.definition.originalHeight = oldPrimaryHeight;
    	}
    }
    
    /**
     * Sets width and height from the original size and the parent bounds by resize mode: 0 keeps
     * the original, 1 subtracts it from the parent size, 2 reads it as a 14-bit fixed-point
     * fraction of the parent, where 16384 is the full size. Example for mode 2: originalWidth 8192
     * in maxWidth 500 gives 8192 * 500 >> 14 = 250. Any other mode leaves the axis at its previous
     * value unless the mode 4 steps below replace it.
     */
    private static void resizeComponent(final ComponentDefinition interfaceComponentDefinition, final int maxWidth, final int maxHeight) {
        if ((interfaceComponentDefinition.horizontalResizeMode == 0)) {
            interfaceComponentDefinition.width = interfaceComponentDefinition.originalWidth;
        } else if ((interfaceComponentDefinition.horizontalResizeMode == 1)) {
            // Mode 1 keeps a fixed total margin: originalWidth 20 in maxWidth 500 gives a width of
            // 480.
            interfaceComponentDefinition.width = -interfaceComponentDefinition.originalWidth + maxWidth;
        } else if ((interfaceComponentDefinition.horizontalResizeMode == 2)) {
            interfaceComponentDefinition.width = interfaceComponentDefinition.originalWidth * maxWidth >> 14;
        }

        if ((interfaceComponentDefinition.verticalResizeMode == 0)) {
            interfaceComponentDefinition.height = interfaceComponentDefinition.originalHeight;
        } else if ((interfaceComponentDefinition.verticalResizeMode == 1)) {
            interfaceComponentDefinition.height = -interfaceComponentDefinition.originalHeight + maxHeight;
        } else if ((interfaceComponentDefinition.verticalResizeMode == 2)) {
            interfaceComponentDefinition.height = interfaceComponentDefinition.originalHeight * maxHeight >> 14;
        }

        // Mode 4 runs only after both axes are resolved, so the width can follow the height that
        // was just computed. minHeight must not be zero here, or the division throws.
        if ((interfaceComponentDefinition.horizontalResizeMode == 4)) {
            // Multiplying before dividing keeps integer precision. Example: minWidth 4, minHeight
            // 3 and a resolved height of 300 give a width of 4 * 300 / 3 = 400.
            interfaceComponentDefinition.width = interfaceComponentDefinition.minWidth * interfaceComponentDefinition.height / interfaceComponentDefinition.minHeight;
        }

        // This is the mirror of horizontal mode 4. It reads the width resolved above, and
        // minWidth must not be zero.
        if ((interfaceComponentDefinition.verticalResizeMode == 4)) {
            // Example: a width of 400 with minHeight 3 and minWidth 4 gives 400 * 3 / 4 = 300.
            // When both axes use mode 4, this height is built from the width that the previous
            // step derived from the earlier height.
            interfaceComponentDefinition.height = interfaceComponentDefinition.width * interfaceComponentDefinition.minHeight / interfaceComponentDefinition.minWidth;
        }
    }

    /**
     * Sets relativeX/Y inside the parent bounds from the width and height already set by
     * resizeComponent, so it must run after it. Horizontal modes: 0 offsets from the left, 1
     * centres and adds the offset, 2 offsets from the right edge, 3 places at a 14-bit fixed-point
     * fraction of the parent width, 4 adds that fraction to the centred position, and any other
     * value measures the fraction from the right edge. The vertical modes follow the same pattern
     * with originalY and maxHeight.
     */
    private static void positionComponent(final ComponentDefinition interfaceComponentDefinition, final int maxWidth, final int maxHeight) {
        if ((interfaceComponentDefinition.horizontalPositionMode == 0)) {
            interfaceComponentDefinition.relativeX = interfaceComponentDefinition.originalX;
        } else if ((interfaceComponentDefinition.horizontalPositionMode == 1)) {
            // Example: maxWidth 500, width 100 and originalX 10 give (500 - 100) / 2 + 10 = 210.
            interfaceComponentDefinition.relativeX = (maxWidth - interfaceComponentDefinition.width) / 2 + interfaceComponentDefinition.originalX;
        } else if ((interfaceComponentDefinition.horizontalPositionMode == 2)) {
            // Example: maxWidth 500, width 100 and originalX 10 give 390, leaving 10 pixels
            // between the component and the right edge.
            interfaceComponentDefinition.relativeX = maxWidth - interfaceComponentDefinition.width - interfaceComponentDefinition.originalX;
        } else if ((interfaceComponentDefinition.horizontalPositionMode == 3)) {
            // Example: originalX 4096, a quarter of 16384, in maxWidth 500 gives 2048000 >> 14 =
            // 125.
            interfaceComponentDefinition.relativeX = maxWidth * interfaceComponentDefinition.originalX >> 14;
        } else if ((interfaceComponentDefinition.horizontalPositionMode == 4)) {
            // Example: originalX 4096, maxWidth 500 and width 100 give 125 + 200 = 325.
            interfaceComponentDefinition.relativeX = (maxWidth * interfaceComponentDefinition.originalX >> 14) + ((maxWidth - interfaceComponentDefinition.width) / 2);
        } else {
            // Every mode outside 0 to 4, negative values included, falls here. Example: maxWidth
            // 500, width 100 and originalX 4096 give 500 - 100 - 125 = 275.
            interfaceComponentDefinition.relativeX = maxWidth - interfaceComponentDefinition.width - (interfaceComponentDefinition.originalX * maxWidth >> 14);
        }

        // Vertical modes mirror the horizontal ones; mode 4 below writes its product in the other
        // order, which gives the same result.
        if ((interfaceComponentDefinition.verticalPositionMode == 0)) {
            interfaceComponentDefinition.relativeY = interfaceComponentDefinition.originalY;
        } else if ((interfaceComponentDefinition.verticalPositionMode == 1)) {
            interfaceComponentDefinition.relativeY = (maxHeight - interfaceComponentDefinition.height) / 2 + interfaceComponentDefinition.originalY;
        } else if ((interfaceComponentDefinition.verticalPositionMode == 2)) {
            interfaceComponentDefinition.relativeY = maxHeight - interfaceComponentDefinition.height - interfaceComponentDefinition.originalY;
        } else if ((interfaceComponentDefinition.verticalPositionMode == 3)) {
            interfaceComponentDefinition.relativeY = maxHeight * interfaceComponentDefinition.originalY >> 14;
        } else if ((interfaceComponentDefinition.verticalPositionMode == 4)) {
            interfaceComponentDefinition.relativeY = (interfaceComponentDefinition.originalY * maxHeight >> 14) + ((maxHeight - interfaceComponentDefinition.height) / 2);
        } else {
            interfaceComponentDefinition.relativeY = maxHeight - interfaceComponentDefinition.height - (interfaceComponentDefinition.originalY * maxHeight >> 14);
        }
    }

    /**
     * Lays out each component whose definition has the given parentId: sizes and places it inside
     * maxWidth by maxHeight, clamps its scroll offsets, and for type 0 containers recurses into
     * their children. Components with a null definition or another parent are skipped. Each
     * container rescans the whole flat list, so the work grows with list size times nesting depth.
     * flag is only handed down to the recursive calls.
     */
    private static void layoutComponents(final List<Component> components, final int parentId, final int maxWidth, final int maxHeight, final boolean flag) {
        for (Component component : components) {
            final ComponentDefinition interfaceComponentDefinition = component.definition;
            // At the top level parentId is -1, so only definitions whose parentId is -1 are laid
            // out from here; the rest are reached through their container.
            if ((interfaceComponentDefinition != null) && (interfaceComponentDefinition.parentId == parentId)) {
                resizeComponent(interfaceComponentDefinition, maxWidth, maxHeight);
                positionComponent(interfaceComponentDefinition, maxWidth, maxHeight);
                // The scroll clamp runs after resizing because it depends on the new width. The
                // upper limit is applied before the zero floor, so when the content is narrower
                // than the component the result is 0. Example: scrollWidth 300, width 100 and
                // scrollX 250 give 200; with scrollWidth 50 the limit is -50 and the floor then
                // gives 0.
                if (interfaceComponentDefinition.scrollX > interfaceComponentDefinition.scrollWidth - interfaceComponentDefinition.width) {
                    interfaceComponentDefinition.scrollX = interfaceComponentDefinition.scrollWidth - interfaceComponentDefinition.width;
                }
                if (interfaceComponentDefinition.scrollX < 0) {
                    interfaceComponentDefinition.scrollX = 0;
                }
                if (interfaceComponentDefinition.scrollY > interfaceComponentDefinition.scrollHeight - interfaceComponentDefinition.height) {
                    interfaceComponentDefinition.scrollY = interfaceComponentDefinition.scrollHeight - interfaceComponentDefinition.height;
                }
                if (interfaceComponentDefinition.scrollY < 0) {
                    interfaceComponentDefinition.scrollY = 0;
                }
                // Only type 0 components are treated as containers; children under any other type
                // are never laid out from here.
                if(interfaceComponentDefinition.type == 0) {
                    layoutChildren(components, component, flag);
                }
            }
        }
    }

    /**
     * Lays out the children of a container inside its content area, which is the scroll size when
     * that is non-zero and the visible size otherwise. Children are looked for both in the flat
     * list and in the component's own children list, in that order.
     */
    private static void layoutChildren(final List<Component> components, final Component component, final boolean flag) {
        final ComponentDefinition interfaceComponentDefinition = component.definition;
        // Example: width 200 with scrollWidth 600 gives the children a 600-wide parent; with
        // scrollWidth 0 they get 200.
        final int maxWidth = interfaceComponentDefinition.scrollWidth != 0 ? interfaceComponentDefinition.scrollWidth : interfaceComponentDefinition.width;
        final int maxHeight = interfaceComponentDefinition.scrollHeight != 0 ? interfaceComponentDefinition.scrollHeight : interfaceComponentDefinition.height;
        layoutComponents(components, interfaceComponentDefinition.id, maxWidth, maxHeight, flag);
        // Entries of component.children are still filtered by parentId, so only those whose
        // parentId equals this container's id are laid out.
        if(component.children.size() > 0) {
            layoutComponents(component.children, interfaceComponentDefinition.id, maxWidth, maxHeight, flag);
        }
    }

    /**
     * Draws, in list order, each component whose parentId matches, clipped to the rectangle from
     * (clipLeft, clipTop) to (clipRight, clipBottom), with right and bottom exclusive. Adding the
     * render offsets to relativeX/Y gives the screen position, which is also stored in
     * absoluteX/Y. A type 0 container first draws its children, shifted by its scroll offsets and
     * clipped to its own rectangle, and then its overlays: the red active outline and the
     * scrollbar. Types 3, 4, 5, 6, 7 and 9 each have their own drawing branch; type 2 draws
     * nothing of its own apart from the active outline.
     */
    private static void drawComponents(final Component[] components, final int parentId, int clipLeft, int clipTop, int clipRight, int clipBottom, final int renderXOffset, final int renderYOffset, final boolean flag) {
    	final DefinitionCache repository = Main.controller.cache;
        final boolean is317 = repository.is317();
        CanvasRenderer toolkit = Main.controller.renderer;
        for (final Component component : components) {
            final ComponentDefinition interfaceComponentDefinition = component.definition;
            // The viewport is reset to the parent clip at the start of every iteration, because
            // the recursion and the tiled sprites below both narrow it.
            toolkit.setViewport(clipLeft, clipTop, clipRight, clipBottom);
            if ((interfaceComponentDefinition != null)
                    && (parentId == interfaceComponentDefinition.parentId)
                    && (!KerningInterpolator.isHidden(interfaceComponentDefinition))) {
                int relativeX = interfaceComponentDefinition.relativeX + renderXOffset;
                int relativeY = interfaceComponentDefinition.relativeY + renderYOffset;
                interfaceComponentDefinition.absoluteX = relativeX;
                interfaceComponentDefinition.absoluteY = relativeY;
                // alpha 0 is fully opaque and 255 fully transparent, as the 255 - (alpha & 0xFF)
                // opacity used below shows.
                int alpha = interfaceComponentDefinition.alpha;
                // clip bounds for this component and its children
                int innerLeft;
                int innerTop;
                int innerRight;
                int innerBottom;
                // Type 2 keeps its parent's clip instead of intersecting it with its own bounds.
                if (interfaceComponentDefinition.type == 2) {
                    innerLeft = clipLeft;
                    innerTop = clipTop;
                    innerRight = clipRight;
                    innerBottom = clipBottom;
                } else {
                    int endX = relativeX + interfaceComponentDefinition.width;
                    int endY = relativeY + interfaceComponentDefinition.height;
                    // Type 9 lines end exactly at relativeX + width and relativeY + height, so the
                    // clip grows by one pixel to keep the end point inside it.
                    if (interfaceComponentDefinition.type == 9) {
                        ++endX;
                        ++endY;
                    }
                    // The inner clip is the intersection of the component rectangle and the parent
                    // clip. Example: a component from x 50 to 150 inside a clip from 0 to 100 gets
                    // 50 to 100.
                    innerLeft = relativeX > clipLeft ? relativeX : clipLeft;
                    innerTop = relativeY > clipTop ? relativeY : clipTop;
                    innerRight = endX < clipRight ? endX : clipRight;
                    innerBottom = endY < clipBottom ? endY : clipBottom;
                }
                // An empty intersection skips the component and everything under it.
                if (innerLeft < innerRight && innerTop < innerBottom) {
                    if (interfaceComponentDefinition.type == 0) {
                        // Inactive containers have scrollY clamped again, the same way as during
                        // layout; active ones keep their value.
                        if (!interfaceComponentDefinition.active) {
                            if (interfaceComponentDefinition.scrollY > interfaceComponentDefinition.scrollHeight - interfaceComponentDefinition.height) {
                                interfaceComponentDefinition.scrollY = interfaceComponentDefinition.scrollHeight - interfaceComponentDefinition.height;
                            }
                            if(interfaceComponentDefinition.scrollY < 0) {
                                interfaceComponentDefinition.scrollY = 0;
                            }
                        }
                        // The child offset subtracts the scroll position, so content scrolled down
                        // by 40 pixels is drawn 40 pixels higher, and the inner clip stops it from
                        // drawing outside the container.
                        InterfaceTools.drawComponents(components, interfaceComponentDefinition.id, innerLeft, innerTop, innerRight, innerBottom, relativeX - interfaceComponentDefinition.scrollX, relativeY - interfaceComponentDefinition.scrollY, flag);
                        if(component.children.size() > 0) {
                        InterfaceTools.drawComponents(component.children.toArray(new Component[0]), interfaceComponentDefinition.id, innerLeft, innerTop, innerRight, innerBottom, relativeX - interfaceComponentDefinition.scrollX, relativeY - interfaceComponentDefinition.scrollY, flag);
                        }
                        // The recursive calls leave the viewport at an inner clip, so the parent
                        // clip is restored before the overlays are drawn.
                        toolkit.setViewport(clipLeft, clipTop, clipRight, clipBottom);
                    }
                    // Component.active, not the definition's flag, adds a red outline; it is drawn
                    // after the children so it sits on top of them.
                    if (component.active) {
                        toolkit.drawRectColor(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, Color.RED.getRGB());
                    }
                    if (interfaceComponentDefinition.type == 0) {
                        // A scrollbar is drawn only when the content is taller than the container.
                        // It sits 16 pixels wide just right of the container, with one image at
                        // each end and a bar between them.
                        if (interfaceComponentDefinition.scrollHeight > interfaceComponentDefinition.height) {
                            if (repository.scrollBarImages == null) {
                                // Without scrollbar images, continue ends this component's
                                // iteration; type 0 has no further drawing below, so only the
                                // scrollbar is lost.
                                continue;
                            }
                            final int left = relativeX + interfaceComponentDefinition.width;
                            final int scrollY = interfaceComponentDefinition.scrollY;
                            final int height = interfaceComponentDefinition.height;
                            final int scrollHeight = interfaceComponentDefinition.scrollHeight;
                            final int top = relativeY;
                            repository.scrollBarImages[0].draw(left, top);
                            repository.scrollBarImages[1].draw(left, top + height - 16);
                            toolkit.drawBar(left, top + 16, height - 32);
                            // The thumb length is the track length scaled by the visible fraction,
                            // with a minimum of 8. Example: height 100 and scrollHeight 400 give
                            // 100 * 68 / 400 = 17.
                            int thumbHeight = height * (height - 32) / scrollHeight;
                            if (thumbHeight < 8) {
                                thumbHeight = 8;
                            }
                            // The scroll position is mapped onto the free part of the track; the
                            // divisor is positive because scrollHeight exceeds height here.
                            // Example: scrollY 150 of a possible 300 with 68 - 17 = 51 free pixels
                            // gives 150 * 51 / 300 = 25, then 16 more for the top image.
                            final int thumbTop = top + scrollY * (height - 32 - thumbHeight) / (scrollHeight - height);
                            // The thumb is filled, then given two-pixel edges: the first edge
                            // colour on its top and left, the second on its bottom and right.
                            toolkit.fillRect(left, thumbTop + 16, 16, thumbHeight, -11713997, 1);
                            toolkit.drawVerticalLine(left, thumbTop + 16, thumbHeight, -9017772, 1);
                            toolkit.drawVerticalLine(left + 1, thumbTop + 16, thumbHeight, -9017772, 1);
                            toolkit.drawHorizontalLine(left, thumbTop + 16, 16, -9017772, 1);
                            toolkit.drawHorizontalLine(left, thumbTop + 17, 16, -9017772, 1);
                            toolkit.drawVerticalLine(left + 15, thumbTop + 16, thumbHeight, -13423323, 1);
                            toolkit.drawVerticalLine(left + 14, thumbTop + 17, thumbHeight - 1, -13423323, 1);
                            toolkit.drawHorizontalLine(left, thumbTop + thumbHeight + 15, 16, -13423323, 1);
                            toolkit.drawHorizontalLine(left + 1, thumbTop + thumbHeight + 14, 15, -13423323, 1);
                        }
                    }
                    // Every branch below draws the component itself, which type 2 does not have.
                    if (interfaceComponentDefinition.type != 2) {
                        if (interfaceComponentDefinition.type == 3) {
                            // With alpha 0 the colour is forced opaque and drawn with a blend
                            // argument of 0; any other alpha turns into an opacity of 255 - alpha
                            // and uses a blend argument of 1.
                            if (alpha == 0) {
                                if (interfaceComponentDefinition.filled) {
                                    toolkit.fillRect(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, 0xFF000000 | interfaceComponentDefinition.textColor, 0);
                                } else {
                                    toolkit.drawRect(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, 0xFF000000 | interfaceComponentDefinition.textColor, 0);
                                }
                            } else {
                                // Subtraction binds tighter than the shift, so this is (255 -
                                // (alpha & 0xFF)) << 24 joined with the low 24 bits of textColor.
                                // Example: alpha 64 gives an opacity of 191, so the top byte is
                                // 0xBF.
                                final int color = 255 - (alpha & 0xFF) << 24 | interfaceComponentDefinition.textColor & 0xFFFFFF;
                                if (interfaceComponentDefinition.filled) {
                                    toolkit.fillRect(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, color, 1);
                                } else {
                                    toolkit.drawRect(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, color, 1);
                                }
                            }
                        } else if (interfaceComponentDefinition.type == 4) {
                            // Text of a fully transparent component, alpha 255, is not drawn, and
                            // neither is text whose font cannot be loaded.
                            final int opacity = 255 - (alpha & 0xFF);
                            if (opacity != 0) {
                                final BitmapFont font = interfaceComponentDefinition.getFont(repository, toolkit);
                                if (font != null) {
                                    int color = interfaceComponentDefinition.textColor;
                                    String text = interfaceComponentDefinition.text;
                                    // With an item id, the text becomes the loaded item's name, or
                                    // "null" when that name is missing.
                                    if(interfaceComponentDefinition.itemId != -1) {
                                    	final ItemDefinition interfaceComponentItemDefinition = repository.loadItemDefinition(interfaceComponentDefinition.itemId);
                                    	text = interfaceComponentItemDefinition.name;
                                    	if(text == null) {
                                    		text = "null";
                                    	}
                                    	// An amount suffix is added when the item is stackable or
                                    	// the amount is not 1, but never for an amount of -1.
                                    	// Example: amount 5 gives the coloured name followed by "
                                    	// x" and the formatted 5.
                                    	if(interfaceComponentItemDefinition.stackable == 1 || interfaceComponentDefinition.anInt1778 != 1) {
                                    		if(interfaceComponentDefinition.anInt1778 != -1) {
                                                text = KerningInterpolator.colorTag(16748608) + text + KerningInterpolator.colorEnd + " x" + KerningInterpolator.formatStackAmount(interfaceComponentDefinition.anInt1778);
                                    		}
                                    	}
                                    }
                                    // The opacity sits in the top byte of both the text colour and
                                    // the shadow; the shadow is black at the same opacity, or -1
                                    // for no shadow.
                                    final int alphaBits = opacity << 24;
                                    // aBool1716 selects a text box drawn with
                                    // KerningInterpolator's layout settings; otherwise 317 caches
                                    // split the text into lines here, and other caches draw it
                                    // wrapped in one call.
                                    if (interfaceComponentDefinition.aBool1716) {
                                        font.drawTextBox(text, relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, alphaBits | color, interfaceComponentDefinition.shaded ? alphaBits : -1, interfaceComponentDefinition.horizontalTextAlignment, interfaceComponentDefinition.verticalTextAlignment, KerningInterpolator.textLayoutHeight, KerningInterpolator.textLayoutSpacing, KerningInterpolator.textLayoutFlags, repository.spriteImages);
                                    } else if (repository.is317()) {
                                        String remainingText = text;
                                        final boolean centeredText = interfaceComponentDefinition.centeredText;
                                        // The first baseline is one font baseline below the top,
                                        // and each later line moves down by the baseline value
                                        // again.
                                        int baselineY = relativeY + font.metrics.baseline;
                                        // the text holds literal "\n" sequences as line breaks
                                        while (remainingText.length() > 0) {
                                            int index;
                                            String renderText;
                                            // Example: text holding Hi, then the two characters
                                            // backslash and n, then Yo draws "Hi" on the first
                                            // line and "Yo" on the next; index + 2 skips both
                                            // characters. A trailing break leaves an empty
                                            // remainder, which ends the loop.
                                            if ((index = remainingText.indexOf("\\n")) == -1) {
                                                renderText = remainingText;
                                                remainingText = "";
                                            } else {
                                                renderText = remainingText.substring(0, index);
                                                remainingText = remainingText.substring(index + 2);
                                            }
                                            // Centred text ignores the alignment settings and is
                                            // centred on the component's horizontal midpoint.
                                            if (centeredText) {
                                                font.drawCentered(renderText, relativeX + interfaceComponentDefinition.width / 2, baselineY, alphaBits | color, interfaceComponentDefinition.shaded ? alphaBits : -1);
                                            } else {
                                                font.drawWrapped(renderText, relativeX, baselineY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, alphaBits | color, interfaceComponentDefinition.shaded ? alphaBits : -1, interfaceComponentDefinition.horizontalTextAlignment, interfaceComponentDefinition.verticalTextAlignment, interfaceComponentDefinition.lineHeight, interfaceComponentDefinition.textExtra, repository.spriteImages);
                                            }
                                            baselineY += font.metrics.baseline;
                                        }
                                    } else {
                                        font.drawWrapped(text, relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, alphaBits | color, interfaceComponentDefinition.shaded ? alphaBits : -1, interfaceComponentDefinition.horizontalTextAlignment, interfaceComponentDefinition.verticalTextAlignment, interfaceComponentDefinition.lineHeight, interfaceComponentDefinition.textExtra, repository.spriteImages);
                                    }
                                }
                            }
                        } else if (interfaceComponentDefinition.type == 5) {
                            // An item id gives the item's icon; otherwise the component's own
                            // sprite is loaded only when anInt1718 is -1, and in every other case
                            // nothing is drawn.
                            Sprite sprite = null;
                            if(interfaceComponentDefinition.itemId != -1) {
                            	final ItemDefinition itemComposition = repository.loadItemDefinition(interfaceComponentDefinition.itemId);
                            	sprite = itemComposition.getSprite(toolkit, interfaceComponentDefinition.anInt1778, interfaceComponentDefinition.borderThickness, 0xFF000000 | interfaceComponentDefinition.shadowColor);
                            } else if (interfaceComponentDefinition.anInt1718 == -1) {
                                // An OutOfMemoryError while loading leaves sprite null, so this
                                // component is skipped and the drawing pass goes on.
                                try {
                                    sprite = interfaceComponentDefinition.getSprite(repository, toolkit);
                                } catch (OutOfMemoryError ex) {
                                }
                            }
                            if(sprite != null) {
                            	int spriteWidth = sprite.getWidth();
                                int spriteHeight = sprite.getHeight();
                                int opacity = 255 - (alpha & 0xFF);
                                if (opacity != 0) {
                                    int tint = -1;
                                    // A textColor of -1 and a black colour both fall back to
                                    // white; any other value keeps its RGB bits.
                                    if (interfaceComponentDefinition.textColor == -1) {
                                        tint = 0xffffff;
                                    } else {
                                        tint = interfaceComponentDefinition.textColor & 0xffffff;
                                        if (tint == 0) {
                                            tint = 0xffffff;
                                        }
                                    }
                                    // tinted is false only when the result is opaque white. That
                                    // happens only for an opacity of 255 with a white colour,
                                    // where tint becomes 0xFFFFFFFF.
                                    tint |= opacity << 24;
                                    boolean tinted = -1 != tint;
                                    // A repeated sprite is tiled inside the component rectangle;
                                    // clipRect narrows the viewport for the tiles, and it is
                                    // restored after the tiling.
                                    if (interfaceComponentDefinition.repeatSprite) {
                                        toolkit.clipRect(relativeX, relativeY, interfaceComponentDefinition.width + relativeX, interfaceComponentDefinition.height + relativeY);
                                        if (interfaceComponentDefinition.spriteRotation != 0) {
                                            // Ceiling division covers a partly filled last tile.
                                            // Example: width 100 with 32-pixel sprites gives 131 /
                                            // 32 = 4 tiles.
                                            int tilesX = (interfaceComponentDefinition.width + (spriteWidth - 1)) / spriteWidth;
                                            int tilesY = (spriteHeight - 1 + interfaceComponentDefinition.height) / spriteHeight;
                                            for (int tileX = 0; tileX < tilesX; tileX++) {
                                                for (int tileY = 0; tileY < tilesY; tileY++) {
                                                    if (tinted) {
                                                        // Each rotated tile is drawn around its own centre
                                                        // with a scale of 4096, the value that the
                                                        // single-sprite case below uses for a sprite drawn
                                                        // at its own width.
                                                        sprite.drawRotatedTinted(spriteWidth / 2.f + (tileX * spriteWidth + relativeX), (tileY * spriteHeight + relativeY + spriteHeight / 2.f), 4096, interfaceComponentDefinition.spriteRotation, tint);
                                                    } else {
                                                        sprite.drawRotated(spriteWidth / 2.f + (relativeX + spriteWidth * tileX), (relativeY + tileY * spriteHeight + spriteHeight / 2.f), 4096, interfaceComponentDefinition.spriteRotation);
                                                    }
                                                }
                                            }
                                        } else if (tinted) {
                                            sprite.drawTiledTinted(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, 0, tint);
                                        } else {
                                            sprite.drawTiled(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height);
                                        }
                                        toolkit.setViewport(clipLeft, clipTop, clipRight, clipBottom);
                                    } else if (tinted) {
                                        if (interfaceComponentDefinition.spriteRotation != 0) {
                                            // The scale is 4096 * width / spriteWidth and depends
                                            // only on the width. Example: a 64-wide component with
                                            // a 32-wide sprite gives 8192, twice the size.
                                            sprite.drawRotatedTinted(interfaceComponentDefinition.width / 2.f + relativeX, relativeY + interfaceComponentDefinition.height / 2.f, (4096 * interfaceComponentDefinition.width) / spriteWidth, interfaceComponentDefinition.spriteRotation, tint);
                                        } else if (interfaceComponentDefinition.width == spriteWidth && spriteHeight == interfaceComponentDefinition.height) {
                                            sprite.drawTinted(relativeX, relativeY, 0, tint);
                                        } else {
                                            sprite.drawScaledTinted(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height, tint);
                                        }
                                    } else if (interfaceComponentDefinition.spriteRotation != 0) {
                                        sprite.drawRotated(interfaceComponentDefinition.width / 2.f + relativeX, interfaceComponentDefinition.height / 2.f + relativeY, (4096 * interfaceComponentDefinition.width) / spriteWidth, interfaceComponentDefinition.spriteRotation);
                                    } else if (!is317 && (interfaceComponentDefinition.width != spriteWidth || interfaceComponentDefinition.height != spriteHeight)) {
                                        sprite.drawScaled(relativeX, relativeY, interfaceComponentDefinition.width, interfaceComponentDefinition.height);
                                    } else {
                                        sprite.draw(relativeX, relativeY);
                                    }
                                }
                            }
                        }else if(interfaceComponentDefinition.type == 6) {
                        	// Lighting is set to fixed values for every model component before its
                        	// model is loaded.
                        	toolkit.setAmbientLight(0.8066406f);
                            toolkit.setSun(0.69921875f, 1.2f, -200.0f, -240.0f, -200.0f);
                            toolkit.setSunColour(13156520);
                            RenderableModel renderableModel = null;
                            // The flags change when anInt1705 is non-zero, the same condition
                            // under which applyTint is used below.
                            int modelFlags = 2048;
                            if (interfaceComponentDefinition.anInt1705 != 0) {
                                modelFlags = 526336;
                            }
                            int modelOffset = 0;
                            if(interfaceComponentDefinition.itemId == -1) {
                            	// If loading the model throws, it stays null and the component is
                            	// skipped.
                            	try {
                            	    renderableModel = interfaceComponentDefinition.getModel(toolkit, modelFlags);
                            	} catch (Exception ex) {
                            	}
                            } else {
                            	final ItemDefinition itemComposition = repository.loadItemDefinition(interfaceComponentDefinition.itemId);
                                if ((renderableModel = itemComposition.forAmount(interfaceComponentDefinition.anInt1778).getModel(toolkit, modelFlags, 1)) != null) {
                                    // Item models are moved by half their height through
                                    // modelOffset, which is added to the Y translation below.
                                    // Example: height 100 gives -50.
                                    modelOffset = -renderableModel.getHeight() >> 1;
                                }
                            }
                            if (renderableModel != null) {
                                if (interfaceComponentDefinition.anInt1705 != 0) {
                                    renderableModel.applyTint(interfaceComponentDefinition.anInt1687, interfaceComponentDefinition.anInt1672, interfaceComponentDefinition.anInt1704, interfaceComponentDefinition.anInt1705);
                                }
                                int viewportScaleX;
                                if (interfaceComponentDefinition.viewportWidth > 0) {
                                    // 512 is a scale of one in 9-bit fixed point. Example: a
                                    // 200-wide component with viewportWidth 100 gives 102400 / 100
                                    // = 1024, double size; without a viewport size the scale stays
                                    // 512.
                                    viewportScaleX = (interfaceComponentDefinition.width << 9) / interfaceComponentDefinition.viewportWidth;
                                } else {
                                    viewportScaleX = 512;
                                }
                                int viewportScaleY;
                                if (interfaceComponentDefinition.viewportHeight > 0) {
                                    viewportScaleY = (interfaceComponentDefinition.height << 9) / interfaceComponentDefinition.viewportHeight;
                                } else {
                                    viewportScaleY = 512;
                                }
                                int centreX = interfaceComponentDefinition.width / 2 + relativeX;
                                int centreY = interfaceComponentDefinition.height / 2 + relativeY;
                                if (!interfaceComponentDefinition.modelOffsetMode) {
                                    // Offsets are scaled like the viewport: offsetX 20 at a scale
                                    // of 1024 moves the centre 40 pixels.
                                    centreX += interfaceComponentDefinition.offsetX * viewportScaleX >> 9;
                                    centreY += interfaceComponentDefinition.offsetY * viewportScaleY >> 9;
                                }
                                // The camera matrix is reset and handed to the toolkit before the
                                // projection is built.
                                Graphics3D.cameraMatrix.reset();
                                toolkit.setCamera(Graphics3D.cameraMatrix);
                                ModelProjector projector = toolkit.createProjection();
                                final int cameraZ = Graphics3D.getCameraDistance() + interfaceComponentDefinition.modelZoom;
                                final int canvasWidth = (int)Main.controller.canvas.getWidth();
                                final int canvasHeight = (int)Main.controller.canvas.getHeight();
                                // modelFlag picks an orthographic projection; its zoom argument is
                                // the plain modelZoom in modelOffsetMode and modelZoom << 2
                                // otherwise, the same factor the translation below uses.
                                if (interfaceComponentDefinition.modelFlag) {
                                    if (interfaceComponentDefinition.modelOffsetMode) {
                                        projector.setOrthographic(centreX, centreY, viewportScaleX, viewportScaleY, cameraZ, canvasWidth, canvasHeight, interfaceComponentDefinition.modelZoom);
                                    } else {
                                        projector.setOrthographic(centreX, centreY, viewportScaleX, viewportScaleY, cameraZ, canvasWidth, canvasHeight, interfaceComponentDefinition.modelZoom << 2);
                                    }
                                } else {
                                    projector.setPerspective(centreX, centreY, viewportScaleX, viewportScaleY, 200.f, cameraZ, canvasWidth, canvasHeight);
                                }
                                toolkit.setProjection(projector);
                                toolkit.resetTransform();
                                // aBool1757 turns smoothing off only while this model renders;
                                // afterwards it is set back to true, whatever it was before.
                                if (interfaceComponentDefinition.aBool1757) {
                                    toolkit.setSmooth(false);
                                }
                                // modelOffsetMode uses the three rotations directly and translates
                                // by the stored offsets; the other mode scales rotations by 8 and
                                // places the model at a distance along the X rotation.
                                if (interfaceComponentDefinition.modelOffsetMode) {
                                    Graphics3D.modelMatrix.setRotation(1.f, 0.f, 0.f, Graphics3D.angle(interfaceComponentDefinition.rotationX));
                                    Graphics3D.modelMatrix.rotate(0.f, 1.f, 0.f, Graphics3D.angle(interfaceComponentDefinition.rotationY));
                                    Graphics3D.modelMatrix.rotate(0.f, 0.f, 1.f, Graphics3D.angle(interfaceComponentDefinition.rotationZ));
                                    Graphics3D.modelMatrix.translate(interfaceComponentDefinition.offsetX, interfaceComponentDefinition.offsetY, interfaceComponentDefinition.modelOffsetZ);
                                } else {
                                    // rotationX is scaled by 8 to index the sine and cosine
                                    // tables, and the product is brought back from 14-bit fixed
                                    // point. rotationX << 3 is wrapped into the table's full turn.
                                    final int zoomSin = (interfaceComponentDefinition.modelZoom << 2) * Graphics3D.SINE[interfaceComponentDefinition.rotationX << 3 & 16383] >> 14;
                                    final int zoomCos = (interfaceComponentDefinition.modelZoom << 2) * Graphics3D.COSINE[interfaceComponentDefinition.rotationX << 3 & 16383] >> 14;
                                    Graphics3D.modelMatrix.setRotation(0.f, 0.f, 1.f, Graphics3D.angle(-interfaceComponentDefinition.rotationZ << 3));
                                    Graphics3D.modelMatrix.rotate(0.f, 1.f, 0.f, Graphics3D.angle(interfaceComponentDefinition.rotationY << 3));
                                    // The model is moved out along the X rotation direction at
                                    // four times modelZoom: zoomSin and the item offset go into Y
                                    // and zoomCos into Z, and anInt1685 << 2 is added to both.
                                    Graphics3D.modelMatrix.translate(interfaceComponentDefinition.anInt1613 << 2, (interfaceComponentDefinition.anInt1685 << 2) + zoomSin + modelOffset, (interfaceComponentDefinition.anInt1685 << 2) + zoomCos);
                                    Graphics3D.modelMatrix.rotate(1.f, 0.f, 0.f, Graphics3D.angle(interfaceComponentDefinition.rotationX << 3));
                                }
                                renderableModel.setTransform(Graphics3D.modelMatrix);
                                toolkit.setViewport(clipLeft, clipTop, clipRight, clipBottom);
                                try {
                                    // An exception while rendering is dropped, so one bad model
                                    // does not stop the other components from being drawn.
                                    renderableModel.render(Graphics3D.modelMatrix);
                                } catch (Exception ex2) {
                                }
                                // The toolkit is reset and the parent clip put back so that later
                                // components draw in the normal state.
                                toolkit.reset();
                                toolkit.setViewport(clipLeft, clipTop, clipRight, clipBottom);
                                if (interfaceComponentDefinition.aBool1757) {
                                    toolkit.setSmooth(true);
                                }
                            }
                        } else if(interfaceComponentDefinition.type == 7) {
                        	// Type 7 draws a text grid with originalWidth columns and
                        	// originalHeight rows, and the slot index advances row by row. Ids are
                        	// stored plus one, so a value of 0 or less is an empty slot. Both
                        	// inventory arrays need at least originalWidth * originalHeight
                        	// entries.
                        	final BitmapFont font = interfaceComponentDefinition.getFont(repository, toolkit);
                            if(font != null && interfaceComponentDefinition.inventoryIds != null && interfaceComponentDefinition.inventoryIds.length != 0) {
                            	int itemIndex = 0;
                                for (int row = 0; row < interfaceComponentDefinition.originalHeight; ++row) {
                                    for (int column = 0; column < interfaceComponentDefinition.originalWidth; ++column) {
                                        if (interfaceComponentDefinition.inventoryIds[itemIndex] > 0) {
                                        	final ItemDefinition itemDefinition = repository.loadItemDefinition(interfaceComponentDefinition.inventoryIds[itemIndex] - 1);
                                            String itemText;
                                            if (itemDefinition.stackable == 1 || interfaceComponentDefinition.inventoryAmounts[itemIndex] != 1) {
                                                // The amount is shown when the item is stackable or
                                                // the amount is not 1, so unlike type 4 an amount of
                                                // -1 is shown.
                                                itemText = KerningInterpolator.colorTag(16748608) + itemDefinition.name + "</col>" + " x" + KerningInterpolator.formatStackAmount(interfaceComponentDefinition.inventoryAmounts[itemIndex]);
                                            } else {
                                                itemText = KerningInterpolator.colorTag(16748608) + itemDefinition.name + "</col>";
                                            }
                                            // Cells are 115 + paddingX wide and 12 + paddingY
                                            // tall. Example: column 2 with paddingX 5 starts 240
                                            // pixels right of relativeX.
                                            final int itemX = (115 + interfaceComponentDefinition.paddingX) * column + relativeX;
                                            final int itemY = (12 + interfaceComponentDefinition.paddingY) * row + relativeY;
                                            if (interfaceComponentDefinition.horizontalTextAlignment == 0) {
                                                // textColor is passed without added alpha bits, and
                                                // the shadow colour is 0 when shaded.
                                                font.drawLeft(itemText, itemX, itemY, interfaceComponentDefinition.textColor , interfaceComponentDefinition.shaded ? 0 : -1);
                                            } else if (interfaceComponentDefinition.horizontalTextAlignment == 1) {
                                                font.drawCentered(itemText, itemX + interfaceComponentDefinition.width / 2, itemY, interfaceComponentDefinition.textColor, interfaceComponentDefinition.shaded ? 0 : -1);
                                            } else {
                                                font.drawRight(itemText, itemX + interfaceComponentDefinition.width - 1, itemY, interfaceComponentDefinition.textColor, interfaceComponentDefinition.shaded ? 0 : -1);
                                            }
                                        }
                                        ++itemIndex;
                                    }
                                }
                            }
                        } else if (interfaceComponentDefinition.type == 9) {
                            final int startX;
                            final int startY;
                            final int endX;
                            final int endY;
                            // Mirroring swaps the Y ends, so the line runs from bottom-left to
                            // top-right instead of from top-left to bottom-right.
                            if (interfaceComponentDefinition.mirrored) {
                                startX = relativeX;
                                startY = interfaceComponentDefinition.height + relativeY;
                                endX = relativeX + interfaceComponentDefinition.width;
                                endY = relativeY;
                            } else {
                                startX = relativeX;
                                startY = relativeY;
                                endX = relativeX + interfaceComponentDefinition.width;
                                endY = relativeY + interfaceComponentDefinition.height;
                            }
                            // A lineWidth of 1 uses the plain line call; any other value uses the
                            // thick line with that width.
                            if (interfaceComponentDefinition.lineWidth == 1) {
                                toolkit.drawLine(startX, startY, endX, endY, 0xff000000 | interfaceComponentDefinition.textColor);
                            } else {
                                toolkit.drawThickLine(startX, startY, endX, endY, 0xff000000 | interfaceComponentDefinition.textColor, interfaceComponentDefinition.lineWidth);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads an interface file together with its sprites and models.
     */
    public static InterfaceExporter loadInterface(DefinitionCache repository, File file, int group) throws IOException {
        // readInterface sets the revision to the file's and may clear fontIds, so both are
        // captured before it runs.
        int currentRevision = repository.getRevision();
        Integer[] fontIds = repository.fontIds;
        try {
            return readInterface(repository, file, group);
        } finally {
            // Also when the file fails to decode, the cache goes on with its own revision and fonts.
            repository.setRevision(currentRevision);
            repository.fontIds = fontIds;
        }
    }

    private static InterfaceExporter readInterface(DefinitionCache repository, File file, int group) throws IOException {
        // Reads a file laid out as follows: a loader type byte, a revision short, and then
        // components, sprites and models, each preceded by an unsigned short count. The repository
        // revision is changed while decoding; loadInterface restores it.
        ByteReader in = new ByteReader(Files.readAllBytes(file.toPath()));
        // The first byte picks the codec and must be 0 to 3, the values saveInterface writes; any
        // other value throws before more is read.
        int type = in.readByte();
        Codec<ComponentDefinition> loader;
        switch (type) {
            default: {
                throw new IllegalStateException("Unknown loader type.");
            }
            case 0: {
                loader = new WidgetCodec();
                break;
            }
            case 1: {
                loader = new ComponentCodec();
                break;
            }
            case 2: {
                loader = new ConditionalDefinitionCodec();
                break;
            }
            case 3: {
                loader = new ComponentDecoder();
                break;
            }
        }
        // Only type 0 files take the 317 paths for ids, sprites and ids of the finished interface.
        boolean old317 = loader instanceof WidgetCodec;
        // A 317 file read into another cache keeps its font indices, which GameInterface.encode
        // turns into that cache's font ids.
        if (old317 && !repository.is317()) {
            repository.fontIds = null;
        }
        // read the revision the interface was created at
        int createdAtRevision = in.readShort();
        repository.setRevision(createdAtRevision);
        // read components
        int length = in.readShort() & 0xffff;
        List<ComponentDefinition> components = new ArrayList<ComponentDefinition>(length);
        for(int i = 0; i < length; i++) {
            int defId = in.readShort() & 0xffff;
            // Outside 317 files the group sits in the upper 16 bits. Example: group 5 and defId 3
            // give 327683.
            int id = old317 ? defId : (group << 16) + defId;
            ComponentDefinition componentDefinition = new ComponentDefinition(id);
            if(old317) {
                // 317 entries carry one more short; the value 0xffff means two further shorts
                // follow, the first kept as storedGroup and the second skipped, and otherwise
                // storedGroup stays -1.
                int storedId = in.readShort() & 0xffff;
                int storedGroup = -1;
                if(storedId == 0xffff) {
                    storedGroup = in.readShort() & 0xffff;
                    in.readShort();
                }
                componentDefinition.noFuckingIdea = storedGroup;
            }
            loader.decode(repository, componentDefinition, in);
            // In a 317 cache, type 9 components are still decoded, which advances the reader, but
            // are left out of the list.
            if(!repository.is317() || componentDefinition.type != 9)
                components.add(componentDefinition);
        }
        // read sprites
        length = (in.readShort() & 0xffff);
        SpriteGroup[] sprites = new SpriteGroup[length];
        // 317 sprite entries start with a name string and the others with an id; both then hold a
        // byte count as an int followed by that many bytes.
        if(old317) {
            for(int i = 0; i < length; i++) {
                SpriteGroup sprite = new SpriteGroup(0);
                sprite.name =  in.readCString();
                int bytes = in.readInt();
                byte[] spriteBuffer = in.readByteArray(bytes);
                sprite.decode(new ByteReader(spriteBuffer));
                sprites[i] = sprite;
            }
        } else {
            for(int i = 0; i < length; i++) {
                int spriteId = in.readShort() & 0xffff;
                SpriteGroup sprite = new SpriteGroup(spriteId);
                int bytes = in.readInt();
                byte[] spriteBuffer = in.readByteArray(bytes);
                sprite.decode(new ByteReader(spriteBuffer));
                sprites[i] = sprite;
            }
        }
        // read models
        length = (in.readShort() & 0xffff);
        ArrayConverter[] models = new ArrayConverter[length];
        for(int i = 0; i < length; i++) {
            int modelId = in.readShort() & 0xffff;
            ArrayConverter model = new ArrayConverter(modelId);
            // A model's data length is an unsigned short, 0 to 65535 bytes, the same field
            // saveInterface writes.
            int modelBufferLength = in.readShort() & 0xffff;
            byte[] modelBuffer = in.readByteArray(modelBufferLength);
            model.decode(modelBuffer);
            models[i] = model;
        }
        ComponentDefinition[] defsArray = components.toArray(new ComponentDefinition[0]);
        // A 317 file gives a GameInterface and any other type a plain InterfaceDefinition.
        InterfaceDefinition inter = old317 ? new GameInterface(group, defsArray) : new InterfaceDefinition(group, defsArray);
        if(old317) {
            // Ids are given out again from the first root, based on the group in a 317 cache and
            // on 0 otherwise.
            inter.roots.get(0).assignIds(repository.is317() ? group : 0, false);
            // The stored children still name the ids of the file; saving rebuilds them from the tree.
            for (Component component : inter.getAllComponents()) {
                component.definition.children = null;
                component.definition.childX = null;
                component.definition.childY = null;
            }
        }
        return new InterfaceExporter(type, inter, sprites, models);
    }

    /**
     * Writes an interface together with the sprites and models it uses to a file.
     */
    public static boolean saveInterface(DefinitionCache repository, InterfaceDefinition inter, File file) throws IOException {
        // Writes the interface in the layout readInterface expects, adding each referenced sprite
        // group and model once; duplicates are found with contains on the lists. It returns true
        // once the file is written, and failures surface as exceptions.
        List<String> sprites317 = new LinkedList<String>();
        List<Integer> groupIds = new LinkedList<Integer>();
        List<Integer> modelIds = new LinkedList<Integer>();
        // The type byte comes from the cache's current component codec, not from the file the
        // interface was loaded from.
        Codec<ComponentDefinition> loader = repository.definitionLoader;
        int type;
        if(loader instanceof WidgetCodec) {
            type = 0;
        } else if(loader instanceof ComponentCodec) {
            type = 1;
        } else if(loader instanceof ConditionalDefinitionCodec) {
            type = 2;
        } else if(loader instanceof ComponentDecoder) {
            type = 3;
        } else
            throw new IllegalStateException("Unknown component loader.");
        boolean old317 = type == 0;
        List<Component> components = inter.getAllComponents();
        ByteWriter out = new ByteWriter(10000);
        // write 1 byte for loader type
        out.writeUnsignedByte(type);
        // write 2 bytes for current revision
        out.writeShort(repository.getRevision());
        // write interface to out
        out.writeShort(components.size());
        for(Component c : components) {
            out.writeShort(c.getId());
            ComponentDefinition def = c.definition;
            out.writeBytes(def.encode(repository));
            if(old317) {
                String sprite1 = def.spriteIdName,
                        sprite2 = def.secondarySpriteIdName;
                // 317 sprites are referenced by name; null and empty names are skipped and each
                // name is stored once, in first-use order.
                if(sprite1 != null && !sprite1.isEmpty() && !sprites317.contains(sprite1))
                    sprites317.add(sprite1);
                if(sprite2 != null && !sprite2.isEmpty() && !sprites317.contains(sprite2))
                    sprites317.add(sprite2);
            } else if(def.spriteId != -1 && !groupIds.contains(def.spriteId)) {
                groupIds.add(def.spriteId);
            }
            if(def.modelId != -1 && !modelIds.contains(def.modelId)) {
                modelIds.add(def.modelId);
            }
        }
        if(old317) {
            out.writeShort(sprites317.size());
            for(String file317 : sprites317) {
                out.writeCString(file317);
                // Each name must contain a comma: the part before the last comma selects the
                // sprite group, and a name without one makes substring throw.
                int comma = file317.lastIndexOf(",");
                // 317 groups are encoded with true and the others with false.
                byte[] temp = repository.loadSpriteGroupByName(file317.substring(0, comma)).encodeData(true);
                out.writeInt(temp.length);
                out.writeBytes(temp);
            }
        } else {
            out.writeShort(groupIds.size());
            for(int s : groupIds) {
                SpriteGroup group = repository.loadSpriteGroup(s);
                out.writeShort(s);
                byte[] temp = group.encodeData(false);
                out.writeInt(temp.length);
                out.writeBytes(temp);
            }
        }
        out.writeShort(modelIds.size());
        for(int m : modelIds) {
            // The model's raw data is stored with its id and a short length, which readInterface
            // reads back as unsigned.
            byte[] modelBuffer = repository.loadModelDefinition(m).data;
            out.writeShort(m);
            out.writeShort(modelBuffer.length);
            out.writeBytes(modelBuffer);
        }
        // The file is written in one step after everything is encoded, so an exception earlier in
        // this method leaves an existing file as it was.
        Files.write(file.toPath(), out.toByteArray());
        return true;
    }
    
    /**
     * Runs a full load with group 0 only to test whether the file decodes, and ignores the result.
     * Any Throwable, errors included, prints its trace and gives false; the cache's revision and
     * fonts are restored by loadInterface either way.
     */
    public static boolean tryLoadInterface(DefinitionCache repository, File file) {
        boolean loaded = true;
        try {
            InterfaceTools.loadInterface(repository, file, 0);
        }catch(Throwable t) {
            loaded = false;
            t.printStackTrace();
        }
        return loaded;
    }
    
    /**
     * Creates an interface id choser, so that an interface can be created
     * @param interfaceId the id offered when a new one is generated
     * @return the chosen id, or -1 when the dialog was cancelled
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static int chooseInterfaceId(final int interfaceId) {
    	// The first entry keeps the id passed in and the second lets the user type one.
    	final String[] names = {"Generate new interface id", "Custom interface id"};
    	ChoiceDialog<String> dialog = new ChoiceDialog(names[0], names);
    	dialog.setTitle("Create new interface");
    	dialog.setHeaderText("Choose your interface id");
    	dialog.setContentText("Choose:");
    	// The cast relies on the fourth child of the dialog pane being its GridPane.
    	GridPane grid = (GridPane) dialog.getDialogPane().getChildren().get(3);
    	// A second row is added under the choice box, where either the id label or the text field
    	// is shown.
    	grid.getRowConstraints().add(new RowConstraints(45));
		grid.add(new Label("New interface id will be " + interfaceId +"."), 1, 1);
    	dialog.selectedItemProperty().addListener((obv, oldValue, newValue) -> {
    		// Choosing the custom entry adds a text field whose listener enables OK only for a
    		// free id below 65535; OK stays disabled until the first valid entry.
    		if(newValue.equals(names[1])) {
    			TextField field = new TextField();
    			field.textProperty().addListener((ob, ov, nv) -> {
    				try {
    					final int id = Integer.parseInt(field.getText());
    					DefinitionCache repository = Main.controller.cache;
                        boolean disable;
                        // In a 317 cache an id is taken when any component of any loaded interface
                        // has it; otherwise it is taken when the working index already holds an
                        // archive with that id.
                        if(repository.is317()) {
                            Component searchFor = null;
                            List<InterfaceDefinition> interfaces = Main.controller.interfaceGroup.interfaces;
                            outer : for(InterfaceDefinition inter : interfaces) {
                                for(Component c : inter.getAllComponents()) {
                                    if(c.getId() == id) {
                                        searchFor = c;
                                        break outer;
                                    }
                                }
                            }
                            disable = searchFor != null;
                        } else {
                            disable = repository.getIndex(ArchiveIds.workingIndex).getArchive(id, false) != null;
                        }
                        // Ids of 65535 and above are refused whatever the lookup found.
                        if(id >= 65535)
                            disable = true;
    					dialog.getDialogPane().lookupButton(ButtonType.OK).setDisable(disable);
    				}catch(NumberFormatException exc) {
    					dialog.getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
    				}
    			});
    			field.setPromptText("Enter interface id...");
    			grid.add(field, 1, 1);
    			dialog.getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
    		} else {
    			// Every node in row 1, the label and any text field, is removed before the label
    			// is added back and OK enabled again.
    			grid.getChildren().removeIf((t) -> {
    				if(GridPane.getRowIndex(t) == 1) {
    					return true;
    				}
    				return false;
    			});
    			grid.add(new Label("New interface id will be " + interfaceId +"."), 1, 1);
    			dialog.getDialogPane().lookupButton(ButtonType.OK).setDisable(false);
    		}
    	});
    	dialog.getDialogPane().setMinWidth(400);
    	dialog.getDialogPane().setMinHeight(250);
    	// A cancelled dialog gives null here and -1 to the caller.
    	String value = dialog.showAndWait().orElse(null);
        if(value == null)
            return -1;
    	if(value.equals(names[1])) {
    		// OK could only be pressed after this text parsed, so the parse succeeds; the field is
    		// taken from position 3 of the grid's children.
    		return Integer.parseInt(((TextField)grid.getChildren().get(3)).getText());
    	}
    	return interfaceId;
    }

    /**
     * Builds a new instance with the no-argument constructor and copies every non-static field
     * declared by the object's own class; array values are deep-copied and other references are
     * shared. Fields declared in superclasses are not copied. Any exception, including a null
     * object, prints its trace and gives null.
     */
    public static <T> T cloneObject(T object) {
    	try {
	    	Class<T> typeClass = (Class<T>) object.getClass();
	        T instance = typeClass.newInstance();
	        for(Field field : typeClass.getDeclaredFields()) {
	        	// Static fields are skipped because they belong to the class and are shared by all
	        	// instances.
	        	if((field.getModifiers() & Modifier.STATIC) != 0) continue;
	        	field.setAccessible(true);
	        	Object value = field.get(object);
	        	if(value != null && value.getClass().isArray()) {
	        		value = deepCopyArray(value);
	        	}
	        	field.set(instance, value);
	        	// Accessibility is switched off again after each field is copied.
	        	field.setAccessible(false);
	        }
    	    return instance;
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Copies an array through all its nested array levels. The innermost level is copied with
     * System.arraycopy, so object elements are shared and null sub-arrays stay null. Example: an
     * int[2][3] gives a new outer array holding two new int[3] arrays.
     */
    private static <T> T deepCopyArray(T value) {
		if(value == null) return null;
		Class<?> classOfObj = value.getClass();
		if (!classOfObj.isArray()) throw new IllegalArgumentException(classOfObj.toString());
		final int arrayLength = Array.getLength(value);
		final Class<?> componentType = classOfObj.getComponentType();
		final T array = (T) Array.newInstance(componentType, arrayLength);
		// When the elements are arrays themselves, each is copied by recursion instead of being
		// shared.
		if(componentType.isArray()) {
			for (int i = 0; i < arrayLength; i++) {
				Array.set(array, i, deepCopyArray(Array.get(value, i)));
			}
		} else {
			System.arraycopy(value, 0, array, 0, arrayLength);
		}
		return array;
	}
}
