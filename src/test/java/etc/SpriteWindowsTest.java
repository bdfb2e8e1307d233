package etc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestCaches.onFx;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import unnamed.ArchiveIds;
import unnamed.ArchiveIndex;
import unnamed.CanvasBuffer;
import unnamed.Component;
import unnamed.DefinitionCache;
import unnamed.Pair;
import unnamed.Sprite2;
import unnamed.SpriteGroup;
import unnamed.TestCaches;

/**
 * Jobs 18 to 20 as a user does them: each test starts the main window as Main does, opens a test cache
 * through loadCache, opens the sprite editor through its menu item and the pickers through the "..."
 * button of a component's property, works their controls on the FX thread and reads back what they
 * stored after the cache is opened again. Where a handler waits in a file chooser, the test does what
 * the handler does with the chosen file.
 */
class SpriteWindowsTest {

    /**
     * A new directory for each test and each parameter, so the 317 and the JS5 cache never share
     * files.
     */
    @TempDir
    Path dir;

    private MainController controller;

    @AfterEach
    void closeWindows() throws Exception {
        TestCaches.closeWindows();
        controller.cache.close();
    }

    /**
     * Job 18: a group created in the editor, given two frames, new dimensions and the margins of its
     * second frame (the details window showing the stored frame), then losing its first frame, holds
     * this after the cache is opened again; deleting the group removes it, and the editor goes on
     * with the group it highlights next, or, with none, with no group.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void spriteEditorBuildsAGroupThatReadsBack(boolean is317) throws Exception {
        Path cache = openCache(is317);
        Stage editor = open(get("spriteEditorMenuItem"), "Sprite editor");
        ListView<Integer> groups = lookup(editor, "spriteGroupList");
        // A 317 group needs a name; elsewhere the prompt may be cancelled.
        answerAndFire(is317 ? "frames.dat" : null, lookup(editor, "createGroupButton"));
        // A cancelled prompt still creates a group, with no name, as the read-back checks; the new
        // group is the last in the list.
        int id = onFx(() -> groups.getItems().get(groups.getItems().size() - 1));
        onFx(() -> {
            // What Add does with the two chosen files; selecting the group shows them.
            DefinitionCache repository = controller.cache;
            SpriteGroup group = repository.loadSpriteGroup(id);
            group.addImage(image(20, 16, 0xC03020), false, repository.getImportOptions());
            group.addImage(image(12, 10, 0x20C040), false, repository.getImportOptions());
            assertTrue(repository.saveSpriteGroup(group));
            groups.getSelectionModel().select(Integer.valueOf(id));
            return null;
        });
        FlowPane tiles = lookup(editor, "contentPane");
        Stage dimensions = open(lookup(editor, "editGroupDimensions"), "Sprite group dimensions");
        Stage details = onFx(() -> {
            // An emptied size is refused with an error, and the window stays open.
            ((TextField) lookup(dimensions, "heightField")).setText("");
            ((Button) lookup(dimensions, "saveButton")).fire();
            // window() throws when no stage titled Error is showing.
            assertTrue(window("Error").isShowing() && dimensions.isShowing());
            ((TextField) lookup(dimensions, "widthField")).setText("40");
            ((TextField) lookup(dimensions, "heightField")).setText("30");
            ((Button) lookup(dimensions, "saveButton")).fire();
            // A double click on the second tile, the 12x10 frame, opens its details.
            click(tiles.getChildren().get(1), MouseEvent.MOUSE_CLICKED, 2);
            return window("Sprite details");
        });
        onFx(() -> {
            // The stored frame in the resized group: 40 - 12 - 0 to the right, 30 - 10 - 0 below.
            assertEquals("28 20", ((Label) lookup(details, "rightMargin")).getText() + " "
                    + ((Label) lookup(details, "bottomMargin")).getText());
            ((TextField) lookup(details, "leftMargin")).setText("5");
            ((TextField) lookup(details, "topMargin")).setText("7");
            ((Button) lookup(details, "saveButton")).fire();
            // A press selects the first frame, which Delete then removes, leaving the frame whose
            // margins were just set.
            click(tiles.getChildren().get(0), MouseEvent.MOUSE_PRESSED, 1);
            ((Button) lookup(editor, "deleteButton")).fire();
            editor.close();
            return null;
        });
        TestCaches.loadCache(controller, cache);
        SpriteGroup group = controller.cache.loadSpriteGroup(id);
        assertEquals(is317 ? "frames.dat" : null, group.name);
        // The remaining frame, now at index 0.
        Sprite2 frame = group.getSprite(0);
        assertEquals("40x30, 1: 12x10 at 5,7", group.groupWidth + "x" + group.groupHeight + ", " + group.sprites.size() + ": "
                + frame.getWidth() + "x" + frame.getHeight() + " at " + frame.getLeftMargin() + "," + frame.getTopMargin());
        // Pixel 1, because image() leaves pixel 0 transparent; the colour reads back with full
        // alpha.
        assertEquals(0xFF20C040, frame.getPixels()[1]);

        Stage second = open(get("spriteEditorMenuItem"), "Sprite editor");
        ListView<Integer> list = lookup(second, "spriteGroupList");
        onFx(() -> {
            list.getSelectionModel().select(Integer.valueOf(id));
            // The first context menu item deletes the selected group; the list then selects a
            // neighbour.
            list.getContextMenu().getItems().get(0).fire();
            return null;
        });
        Stage neighbour = open(lookup(second, "editGroupDimensions"), "Sprite group dimensions");
        // The dimensions window shows the neighbour's width, so the editor has moved on to that
        // group.
        assertEquals(controller.cache.loadSpriteGroup(onFx(() -> list.getSelectionModel().getSelectedItem())).groupWidth + "",
                onFx(() -> ((TextField) lookup(neighbour, "widthField")).getText()));
        int next = onFx(() -> list.getSelectionModel().getSelectedItem());
        onFx(() -> {
            // The neighbour alone in a search: once it goes, no group is highlighted.
            TextField search = lookup(second, "searchField");
            // Searching the id leaves the neighbour alone in the list.
            search.setText(String.valueOf(next));
            search.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
            list.getSelectionModel().select(Integer.valueOf(next));
            list.getContextMenu().getItems().get(0).fire();
            return null;
        });
        // With no group left, Add is disabled and no tiles are shown.
        assertTrue(onFx(() -> ((Button) lookup(second, "addButton")).isDisabled() && ((FlowPane) lookup(second, "contentPane")).getChildren().isEmpty()));
        TestCaches.loadCache(controller, cache);
        // Only the first deleted group is checked in the reloaded cache.
        assertFalse(groupIds().contains(id));
    }

    /**
     * Job 19: a group added through the picker is found by its id, and choosing it sets the sprite
     * component's sprite, which the main canvas then draws.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void spritePickerChoosesAnAddedGroupForTheSpriteComponent(boolean is317) throws Exception {
        openCache(is317);
        Component sprite = select(6);
        Stage picker = open(pickerButton("spriteId"), "Sprite picker");
        // What Add does with the name and the chosen file; a search reads the page again.
        int id = onFx(() -> controller.cache.createSpriteGroup(is317 ? "picked.dat" : null, image(20, 16, 0xC03020), false).id);
        onFx(() -> {
            // The group exists already, but the page shows it only after the search reads it
            // again.
            TextField search = lookup(picker, "searchField");
            search.setText(String.valueOf(id));
            // The picker reads its search field on key release.
            search.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
            // Tiles hold group ids as user data, so the search leaves one tile, the new group.
            assertEquals(List.of(id), tileIds(picker));
            click(tiles(picker).getChildren().get(0), MouseEvent.MOUSE_PRESSED, 1);
            ((Button) lookup(picker, "chooseButton")).fire();
            return null;
        });
        // Choose closes the picker.
        assertFalse(onFx(picker::isShowing));
        assertEquals(id, sprite.definition.spriteId);
        // 20 x 16 = 320 pixels less the transparent top left one gives 319: the whole sprite
        // drawn, and nothing else in that colour.
        assertEquals(20 * 16 - 1, onFx(() -> count(buffer(), 0xFFC03020)));
    }

    /**
     * Job 19: a group deleted in the picker leaves its page, and the selection, and, once the cache is
     * opened again, the cache.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void spritePickerDeletesAGroup(boolean is317) throws Exception {
        Path cache = openCache(is317);
        select(6);
        // In a 317 cache groups are files of archive 4 in index 0, found here by name.
        int tile = is317 ? controller.cache.getIndex(0).getArchive(4, false).getFileId("tile.dat") : TestCaches.TILE_GROUP;
        Stage picker = open(pickerButton("spriteId"), "Sprite picker");
        onFx(() -> {
            // The tile is found by the position of its id, not by its place on the page.
            click(tiles(picker).getChildren().get(tileIds(picker).indexOf(tile)), MouseEvent.MOUSE_PRESSED, 1);
            return null;
        });
        // The confirmation has no text field, so its button whose text starts with Yes is fired.
        answerAndFire("Yes", lookup(picker, "deleteButton"));
        assertFalse(onFx(() -> tileIds(picker)).contains(tile));
        // With the group gone nothing is selected, so Choose is disabled.
        assertTrue(onFx(() -> ((Button) lookup(picker, "chooseButton")).isDisabled()));
        TestCaches.loadCache(controller, cache);
        assertFalse(groupIds().contains(tile));
    }

    /**
     * Job 20: a model added to the cache is listed and previewed (a drag turns it, the wheel moves it
     * away), and choosing it sets the model component's model, which the main canvas then draws.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void modelPickerPreviewsAnAddedModelAndChoosesIt(boolean is317) throws Exception {
        openCache(is317);
        // What Add does with the chosen file: the test model with its four face colours made one.
        byte[] model = controller.cache.getIndex(is317 ? 1 : 7).getArchive(TestCaches.MODEL, false).getFile(0).data.clone();
        // The bytes changed belong to a clone, so the stored test model stays as it was.
        for (int face = 0; face < 4; face++) {
            model[20 + face * 2] = 0;
            model[21 + face * 2] = 127;
        }
        // The new archive takes the next id, MODEL + 1, as the list check below shows.
        controller.cache.getIndex(is317 ? 1 : 7).getNewArchive().putFileData(0, model, -1);
        // pack has to succeed for the picker to list the new model.
        assertTrue(controller.cache.getIndex(is317 ? 1 : 7).pack());
        Component component = select(7);
        Stage picker = open(pickerButton("modelId"), "Model picker");
        ListView<Integer> models = lookup(picker, "modelList");
        Canvas preview = onFx(() -> (Canvas) ((BorderPane) lookup(picker, "canvasPane")).getCenter());
        assertEquals(List.of(TestCaches.MODEL, TestCaches.MODEL + 1), onFx(() -> new ArrayList<>(models.getItems())));
        int[] shown = onFx(() -> {
            models.getSelectionModel().select(1);
            return pixels(preview);
        });
        // Any pixel other than the two excluded values is taken as the model's single face colour.
        int colour = Arrays.stream(shown).filter(pixel -> pixel != 0xFF3A3A3A && pixel != 0xFF262626).findFirst().getAsInt();
        int[] turned = onFx(() -> {
            // The angles follow the pointer's place in the scene, wrapped to the sine table's range.
            click(preview, MouseEvent.MOUSE_PRESSED, 1);
            // A press at 10, 10, then a drag to 150, 1500, far past the canvas, so the angles
            // wrap.
            Event.fireEvent(preview, new MouseEvent(MouseEvent.MOUSE_DRAGGED, 150, 1500, 150, 1500, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return pixels(preview);
        });
        // The view changes, but the model is still shown in its colour.
        assertFalse(Arrays.equals(shown, turned));
        assertTrue(count(turned, colour) > 0);
        int[] away = onFx(() -> {
            // Twenty steps of -40, 800 in all.
            for (int step = 0; step < 20; step++) {
                Event.fireEvent(preview, new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false,
                        false, 0, -40, 0, -40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                        ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            }
            return pixels(preview);
        });
        // Farther away, the model covers fewer pixels.
        assertTrue(count(away, colour) < count(turned, colour));
        // Until Choose, the preview leaves the main canvas without the model.
        assertEquals(0, onFx(() -> count(buffer(), colour)));
        onFx(() -> {
            ((Button) lookup(picker, "chooseButton")).fire();
            return null;
        });
        assertFalse(onFx(picker::isShowing));
        // The added model, the second in the list.
        assertEquals(TestCaches.MODEL + 1, component.definition.modelId);
        assertTrue(onFx(() -> count(buffer(), colour)) > 0);
    }

    /**
     * Job 20: a model deleted in the picker, before another model, leaves its list and, once the
     * cache is opened again, the cache.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void modelPickerDeletesAModel(boolean is317) throws Exception {
        Path cache = openCache(is317);
        ArchiveIndex index = controller.cache.getIndex(is317 ? 1 : 7);
        // A copy of the test model as MODEL + 1, so the deleted model has another after it.
        index.getNewArchive().putFileData(0, index.getArchive(TestCaches.MODEL, false).getFile(0).data, -1);
        assertTrue(index.pack());
        select(7);
        Stage picker = open(pickerButton("modelId"), "Model picker");
        ListView<Integer> models = lookup(picker, "modelList");
        onFx(() -> {
            models.getSelectionModel().select(Integer.valueOf(TestCaches.MODEL));
            return null;
        });
        answerAndFire("Yes", lookup(picker, "deleteButton"));
        assertEquals(List.of(TestCaches.MODEL + 1), onFx(() -> new ArrayList<>(models.getItems())));
        TestCaches.loadCache(controller, cache);
        // Ids are not shifted: the remaining model keeps MODEL + 1.
        assertArrayEquals(new int[] { TestCaches.MODEL + 1 }, controller.cache.getIndex(is317 ? 1 : 7).getArchiveIds());
    }

    /**
     * Writes the test cache, starts the main window as Main does and opens the cache.
     */
    private Path openCache(boolean is317) throws Exception {
        Path cache = TestCaches.create(dir.resolve(is317 ? "317" : "js5"), is317);
        controller = TestCaches.startWindow();
        TestCaches.loadCache(controller, cache);
        return cache;
    }

    /**
     * The sprite groups of the open cache: the files of the media archive (317) or of the sprite index.
     */
    private List<Integer> groupIds() {
        DefinitionCache cache = controller.cache;
        int[] ids = cache.is317() ? cache.getIndex(0).getArchive(4, false).fileIds : cache.getIndex(ArchiveIds.SPRITES).getArchiveIds();
        return Arrays.stream(ids).boxed().toList();
    }

    /**
     * Selects the full interface and its component at the offset (6 the sprite, 7 the model), and
     * returns the component.
     */
    @SuppressWarnings("unchecked")
    private Component select(int offset) throws Exception {
        TreeView<Component> tree = (TreeView<Component>) get("tree");
        return onFx(() -> {
            // The full interface is the second in both caches; its root holds components 1 to 7,
            // the first of them a container.
            controller.interfaces.getSelectionModel().select(1);
            // Offset 6 is child 3 of the first root child, the container, and offset 7 its child
            // 4.
            TreeItem<Component> item = tree.getRoot().getChildren().get(0).getChildren().get(offset - 3);
            // Clearing first makes the select a change even when the item was already selected.
            tree.getSelectionModel().clearSelection();
            tree.getSelectionModel().select(item);
            return item.getValue();
        });
    }

    /**
     * The "..." button beside the spinner of the selected component's property.
     */
    @SuppressWarnings("unchecked")
    private Button pickerButton(String property) throws Exception {
        TreeItem<Pair<String, Object>> root = (TreeItem<Pair<String, Object>>) get("propertyRoot");
        // The row is found by property name; child 0 of its editor is the spinner and child 1 the
        // "..." button. get() throws when no row has the name.
        return onFx(() -> (Button) root.getChildren().stream().filter(row -> row.getValue().name.equals(property))
                .findFirst().get().getValue().editor.getChildrenUnmodifiable().get(1));
    }

    /**
     * Fires the menu item or button and returns the window it opened.
     */
    private static Stage open(Object control, String title) throws Exception {
        return onFx(() -> {
            if (control instanceof MenuItem) {
                ((MenuItem) control).fire();
            } else {
                ((Button) control).fire();
            }
            return window(title);
        });
    }

    private static Stage window(String title) {
        // Exact title match, unlike the prefix match in the scripts tests; get() throws when no
        // showing stage has the title.
        return (Stage) Window.getWindows().stream().filter(window -> window.isShowing() && window instanceof Stage
                && title.equals(((Stage) window).getTitle())).findFirst().get();
    }

    /**
     * Fires the button, whose handler waits in a dialog, and answers it: "Yes" in a confirmation, the
     * text (or cancel, for null) in a prompt.
     */
    private static void answerAndFire(String answer, Button button) throws Exception {
        onFx(() -> {
            // Queued before the button fires, in the same FX call. The handler waits in the dialog
            // and the FX thread runs queued calls meanwhile, so this finds the dialog showing; if
            // the handler shows none, this runs afterwards and answers nothing.
            Platform.runLater(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) window.getScene().getRoot();
                        TextField field = (TextField) pane.lookup(".text-field");
                        for (ButtonType type : pane.getButtonTypes()) {
                            // Without a text field the dialog is a confirmation, and the button
                            // whose text starts with the answer is fired; with one, OK, or Cancel
                            // for a null answer.
                            if (field == null ? type.getText().startsWith(answer) : type == (answer == null ? ButtonType.CANCEL : ButtonType.OK)) {
                                if (field != null) {
                                    field.setText(answer);
                                }
                                ((Button) pane.lookupButton(type)).fire();
                                return;
                            }
                        }
                    }
                }
            });
            button.fire();
            return null;
        });
    }

    private static void click(Node node, EventType<MouseEvent> type, int clicks) {
        // Local and screen positions are both 10, 10, and the primary button is reported down.
        Event.fireEvent(node, new MouseEvent(type, 10, 10, 10, 10, MouseButton.PRIMARY, clicks, false, false, false, false,
                true, false, false, false, false, false, null));
    }

    /**
     * The sprite picker's page of tiles, built in code, and the group ids of its tiles.
     */
    private static FlowPane tiles(Stage picker) {
        // The page has no id, so the first FlowPane among the scene's nodes is taken.
        return (FlowPane) picker.getScene().getRoot().lookupAll("*").stream().filter(node -> node instanceof FlowPane).findFirst().get();
    }

    private static List<Object> tileIds(Stage picker) {
        return tiles(picker).getChildren().stream().map(Node::getUserData).toList();
    }

    /**
     * The ARGB pixels of the canvas, and of the main canvas's buffer.
     */
    private static int[] pixels(Canvas canvas) {
        // snapshot has to run on the FX thread, so callers call this inside onFx.
        WritableImage image = canvas.snapshot(null, null);
        int width = (int) image.getWidth();
        int[] argb = new int[width * (int) image.getHeight()];
        image.getPixelReader().getPixels(0, 0, width, (int) image.getHeight(), PixelFormat.getIntArgbInstance(), argb, 0, width);
        return argb;
    }

    private int[] buffer() {
        return ((CanvasBuffer) controller.renderer.currentBuffer).pixels;
    }

    private static int count(int[] pixels, int colour) {
        return (int) Arrays.stream(pixels).filter(pixel -> pixel == colour).count();
    }

    /**
     * An image of the size in the colour, with its top left pixel transparent.
     */
    private static BufferedImage image(int width, int height, int colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Starts at 1, so pixel 0, the top left, keeps the zero the image starts with and stays
        // fully transparent. With width 20, pixel 21 is x 1, y 1.
        for (int pixel = 1; pixel < width * height; pixel++) {
            image.setRGB(pixel % width, pixel / width, 0xFF000000 | colour);
        }
        return image;
    }

    @SuppressWarnings("unchecked")
    private static <T> T lookup(Stage stage, String id) {
        return (T) stage.getScene().getRoot().lookup("#" + id);
    }

    private Object get(String name) throws Exception {
        Field field = MainController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controller);
    }
}
