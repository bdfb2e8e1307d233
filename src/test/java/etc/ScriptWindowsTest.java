package etc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestCaches.onFx;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.google.gson.Gson;

import unnamed.ByteReader;
import unnamed.Component;
import unnamed.ComponentDefinition;
import unnamed.FKeysWindow;
import unnamed.Pair;
import unnamed.Script;
import unnamed.TestCaches;

/**
 * Jobs 8, 16 and 17 as a user does them: each test starts the main window as Main does, opens a test
 * cache through the code its menu runs (loadCache), opens the window through the main window's own
 * menu item or button, works its controls on the FX thread, and reads back what the window stored:
 * after the interface is saved into the cache and the cache opened again, or after the component is
 * encoded and decoded.
 */
class ScriptWindowsTest {

    /**
     * The script list the scripts manager writes and the events editor reads first.
     */
    private static final Path CUSTOM_RS2 = Paths.get("custom_cs2_rs2.json");

    /**
     * JUnit gives each test a new directory, so every test writes its cache afresh; only the
     * custom list lives outside it.
     */
    @TempDir
    Path dir;

    private MainController controller;

    @AfterEach
    void closeWindows() throws Exception {
        // The custom list is written to the working directory, not the temporary one, and the
        // events editor prefers it to the bundled list, so one left behind would change what later
        // tests are offered.
        Files.deleteIfExists(CUSTOM_RS2);
        TestCaches.closeWindows();
        // Either may be null when a test fails before its cache is opened.
        if (controller != null && controller.cache != null) {
            controller.cache.close();
        }
    }

    /**
     * Job 16, events editor: a custom list in the working directory replaces the bundled one; the
     * chosen script is stored with its arguments as [id, args...] (an untyped parameter as 0) and
     * reads back after the interface is saved; a number argument that is not a number is reported.
     */
    @Test
    void eventsEditorStoresTheScriptOfTheCustomListWithItsArguments() throws Exception {
        // Three parameters of different types; the third, amount, is the one whose text has to be
        // a number.
        Files.writeString(CUSTOM_RS2, "[{\"id\": 40, \"name\": \"give\", \"parameters\": [{\"name\": \"target\","
                + " \"type\": \"COMPONENT\"}, {\"name\": \"slot\", \"type\": \"VECTOR\"}, {\"name\": \"amount\","
                + " \"type\": \"NUMBER\"}]}]");
        Path cache = openCache(false);
        select(TestCaches.FULL_JS5, 5);
        Stage events = openWindow("eventsContextMenuItem", "Event editor");
        ComboBox<Script> scripts = lookup(events, "scriptComboBox");
        GridPane grid = lookup(events, "gridPane");
        // Only the custom script follows None: the bundled list is replaced, not merged.
        assertEquals("[None, give]", onFx(() -> scripts.getItems().toString()));
        onFx(() -> {
            // Selecting give builds one editor row per parameter, so row 2 is amount.
            scripts.getSelectionModel().select(1);
            ((TextField) editor(grid, 2)).setText("5");
            return null;
        });
        // The bad text is reported but not stored: the read-back below still holds the 5 set
        // before it.
        assertEquals("amount must be a number.", onFx(() -> {
            ((TextField) editor(grid, 2)).setText("x");
            return ((Label) lookup(events, "errorLabel")).getText();
        }));
        saveAndReopen(cache);
        // Entry 0 is the script id, then one entry per parameter in list order: target, slot,
        // amount.
        assertArrayEquals(new Object[] { 40, 0x80000003, 0, 5 }, select(TestCaches.FULL_JS5, 5).definition.onLoadListener);
    }

    /**
     * Job 16, F keys: the slots set in the window (three values each from revision 562, 11 slots from
     * 581; codes only, one slot per Add, before 562) are stored so that they read back through the
     * window after the component is encoded and decoded at that revision.
     */
    @ParameterizedTest
    @ValueSource(ints = { 671, 534 })
    void fKeysEditorStoresSlotsThatReadBack(int revision) throws Exception {
        openCache(false);
        // Set after loading and before the window opens, so the window's slots and the encode and
        // decode below all follow this revision.
        controller.cache.setRevision(revision);
        Component text = select(TestCaches.FULL_JS5, 5);
        Stage keys = openWindow("keysContextMenuItem", "F Keys");
        ListView<Object> slots = lookup(keys, "slotList");
        TreeTableView<Pair<String, Object>> table = lookup(keys, "treeTable");
        Button init = lookup(keys, "initButton");
        onFx(() -> {
            // From 562 one Add fills all the slots (11 at 671); before 562 each Add makes one
            // slot, so two are fired for the two slots set below.
            init.fire();
            if (revision < 562) {
                init.fire();
            }
            // One row of values per slot. The inner loop stops at the window's row count, so
            // before 562 only the codes 59 and 61 are used; from 562 the second value reads back
            // as a repeat and the third as a modifier.
            int[][] values = { { 59, 3, 1 }, { 61, 0, 2 } };
            for (int slot = 0; slot < values.length; slot++) {
                slots.getSelectionModel().select(slot);
                List<TreeItem<Pair<String, Object>>> rows = table.getRoot().getChildren();
                for (int row = 0; row < rows.size(); row++) {
                    ((Spinner<Integer>) rows.get(row).getValue().editor).getValueFactory().setValue(values[slot][row]);
                }
            }
            ((Button) lookup(keys, "saveButton")).fire();
            return null;
        });
        // A fresh definition with the same id, filled only from the encoded bytes, so nothing can
        // come from the edited object.
        ComponentDefinition read = new ComponentDefinition(text.definition.id);
        controller.cache.definitionLoader.decode(controller.cache, read, new ByteReader(text.definition.encode()));
        ListView<Object> readSlots = onFx(() -> {
            // Built directly on the decoded component; window() finds only showing stages, so the
            // constructor has to show it.
            new FKeysWindow(new Component(read));
            return lookup(window("F Keys"), "slotList");
        });
        // Unset slots read back as null; before 562 only the two added slots exist.
        String stored = revision < 562 ? "[Key code 59, Key code 61]"
                : "[Key code 59, Key code 61, null, null, null, null, null, null, null, null, null]";
        assertEquals(stored, onFx(() -> readSlots.getItems().toString()));
        if (revision >= 562) {
            assertEquals(3, read.keyRepeats[0]);
            assertEquals(2, read.keyModifiers[1][0]);
        }
    }

    /**
     * Job 16, 317 scripts: a script added next to the component's own (whose emptied operator and
     * default count as 0), with an operator, a default and two instructions, is stored into the three
     * arrays and reads back after the interface is saved.
     */
    @Test
    void scripts317EditorStoresAScriptThatReadsBack() throws Exception {
        Path cache = openCache(true);
        // The text, which carries a script already (see TestCaches).
        int text = TestCaches.FULL_317 + 5;
        select(TestCaches.FULL_317, text);
        // In a 317 cache the events menu item opens the scripts manager.
        Stage scripts = openWindow("eventsContextMenuItem", "Scripts manager");
        ListView<Object> list = lookup(scripts, "scriptsList");
        // The added script goes after the component's own, so index 0 is the existing script and 1
        // the new one.
        onFx(() -> {
            ((Button) lookup(scripts, "addScriptButton")).fire();
            // The component's own script with both fields emptied, which count as 0.
            list.getSelectionModel().select(0);
            ((TextField) lookup(scripts, "operatorField")).setText("");
            ((TextField) lookup(scripts, "defaultField")).setText("");
            list.getSelectionModel().select(1);
            ((TextField) lookup(scripts, "operatorField")).setText("2");
            ((TextField) lookup(scripts, "defaultField")).setText("40");
            return null;
        });
        // varp, then break, from the choice dialog
        choose(lookup(scripts, "addInstructionButton"), 5);
        choose(lookup(scripts, "addInstructionButton"), 0);
        // Instruction 0 is the varp; its first value becomes 301 where the existing script has
        // 300.
        onFx(() -> {
            ((ListView<Object>) lookup(scripts, "instructionsList")).getSelectionModel().select(0);
            TreeTableView<Pair<String, Object>> table = lookup(scripts, "treeTable");
            ((Spinner<Integer>) table.getRoot().getChildren().get(0).getValue().editor).getValueFactory().setValue(301);
            ((Button) lookup(scripts, "saveButton")).fire();
            return null;
        });
        saveAndReopen(cache);
        ComponentDefinition read = select(TestCaches.FULL_317, text).definition;
        // Index 0 is the component's own script, its emptied fields stored as 0; its instructions
        // stay as they were.
        assertArrayEquals(new int[] { 0, 2 }, read.scriptOperators);
        assertArrayEquals(new int[] { 0, 40 }, read.scriptDefaults);
        // The added script reads back as 5, 301, 0 after the existing 5, 300, 0.
        assertArrayEquals(new int[][] { { 5, 300, 0 }, { 5, 301, 0 } }, read.scriptInstructions);
    }

    /**
     * Job 17: the scripts manager lists the bundled scripts, and a script added with two parameters
     * (an id past int range not taken) is saved into the custom file, which the events editor offers
     * next time.
     */
    @Test
    void scriptsManagerSavesTheListTheEventsEditorOffers() throws Exception {
        openCache(false);
        Stage manager = openWindow("scriptsManagerMenuItem", "Scripts manager");
        ListView<Script> list = lookup(manager, "scriptsList");
        // Counted before adding, so the new script's index in the saved file is known.
        int bundled = onFx(() -> list.getItems().size());
        assertTrue(bundled > 0);
        onFx(() -> {
            ((Button) lookup(manager, "addScriptButton")).fire();
            type(lookup(manager, "idField"), "40");
            // Past int range the field shows the stored id again.
            type(lookup(manager, "idField"), "99999999999");
            // Still 40: 99999999999 is above 2147483647, so it is not taken and the id typed
            // before stays.
            assertEquals("40", ((TextField) lookup(manager, "idField")).getText());
            type(lookup(manager, "nameField"), "give_item");
            ((Button) lookup(manager, "addParameterButton")).fire();
            ((Button) lookup(manager, "addParameterButton")).fire();
            ((Button) lookup(manager, "saveButton")).fire();
            return null;
        });
        // The file holds the whole list, bundled scripts first and the added one last.
        Script[] saved = new Gson().fromJson(Files.readString(CUSTOM_RS2), Script[].class);
        assertEquals(bundled + 1, saved.length);
        Script added = saved[bundled];
        assertEquals(40, added.id);
        assertEquals("give_item", added.name);
        assertEquals(2, added.parameters.length);

        // The cache is not opened again; the events editor picks up the new file when it opens.
        select(TestCaches.FULL_JS5, 5);
        Stage events = openWindow("eventsContextMenuItem", "Event editor");
        ComboBox<Script> scripts = lookup(events, "scriptComboBox");
        assertTrue(onFx(() -> scripts.getItems().toString()).contains("give_item"));
    }

    /**
     * Job 8: a component added to interface 0 and moved up takes id 0; Save renumbers the others in
     * tree order and remaps the parent and the listener's component arguments once each, leaving the
     * script id in entry 0 alone, and this reads back after the interface is saved.
     */
    @Test
    void orderingRenumbersInTreeOrderAndRemapsEachReferenceOnce() throws Exception {
        Path cache = openCache(false);
        // Script 1 with two component arguments: the root container (0) and the text itself (1).
        select(TestCaches.SMALL, 1).definition.onLoadListener = new Object[] { 1, 0, 1 };
        // The new component takes id 2, after the container (0) and the text (1).
        onFx(() -> {
            ((Button) get("addComponentButton")).fire();
            return null;
        });
        Stage order = openWindow("orderButton", "Order components");
        TreeView<Component> tree = lookup(order, "tree");
        onFx(() -> {
            // Up puts the new component ahead of the container, so in tree order it becomes 0, the
            // container 1 and the text 2.
            tree.getSelectionModel().select(find(tree.getRoot(), 2));
            ((Button) lookup(order, "upButton")).fire();
            ((Button) lookup(order, "saveButton")).fire();
            return null;
        });
        saveAndReopen(cache);
        // Id 0 now belongs to the added component; selecting it shows interface 0 from the
        // reloaded cache.
        select(TestCaches.SMALL, 0);
        List<Component> roots = controller.currentInterface.roots;
        // The added component is a root of its own, ahead of the old container.
        assertEquals("[Component 0, Component 1]", roots.toString());
        ComponentDefinition text = roots.get(1).children.get(0).definition;
        assertEquals("Small interface", text.text);
        assertEquals(2, text.id);
        assertEquals(1, text.parentId);
        // The script id 1 is left alone and each argument is mapped once, 0 to 1 and 1 to 2;
        // mapping in turn would make both arguments 2.
        assertArrayEquals(new Object[] { 1, 1, 2 }, text.onLoadListener);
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
     * Saves the open interface through its menu item and opens the cache again.
     */
    private void saveAndReopen(Path cache) throws Exception {
        onFx(() -> {
            ((MenuItem) get("saveMenuItem")).fire();
            return null;
        });
        // Opened again so the assertions see what was written, not the objects still in memory.
        TestCaches.loadCache(controller, cache);
    }

    /**
     * Selects the interface in the list and the component in the tree, and returns the component.
     */
    private Component select(int interfaceId, int componentId) throws Exception {
        TreeView<Component> tree = get("tree");
        return onFx(() -> {
            // findFirst().get() throws when no interface has the id.
            controller.interfaces.getSelectionModel().select(controller.interfaces.getItems().stream()
                    .filter(inter -> inter.getId() == interfaceId).findFirst().get());
            TreeItem<Component> item = find(tree.getRoot(), componentId);
            // Clearing first makes the select a change even when the item was already selected, so
            // the main window handles it again, as after a reload.
            tree.getSelectionModel().clearSelection();
            tree.getSelectionModel().select(item);
            // An id missing from the tree leaves item null and fails here.
            return item.getValue();
        });
    }

    /**
     * Depth first in tree order; the item itself is never compared, only its descendants. Null
     * when none has the id.
     */
    private static TreeItem<Component> find(TreeItem<Component> item, int componentId) {
        for (TreeItem<Component> child : item.getChildren()) {
            TreeItem<Component> found = child.getValue().getId() == componentId ? child : find(child, componentId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fires the main window's menu item or button and returns the window it opened.
     */
    private Stage openWindow(String control, String title) throws Exception {
        Object item = get(control);
        // The handler runs and the window is looked up in one FX call, so the window has to be
        // shown without waiting; a handler that waits in a dialog goes through choose instead.
        return onFx(() -> {
            if (item instanceof MenuItem) {
                ((MenuItem) item).fire();
            } else {
                ((ButtonBase) item).fire();
            }
            return window(title);
        });
    }

    private static Stage window(String title) {
        for (Window window : Window.getWindows()) {
            // Prefix match: the first showing stage whose title begins with the text wins.
            if (window.isShowing() && window instanceof Stage && ((Stage) window).getTitle().startsWith(title)) {
                return (Stage) window;
            }
        }
        throw new AssertionError("No window " + title);
    }

    /**
     * Clicks the button, whose handler waits in a choice dialog, and picks the choice at the index.
     */
    private static void choose(Button button, int choice) throws Exception {
        // Fired later, not inside onFx, because the handler waits in the dialog; the FX thread
        // keeps running queued calls meanwhile, which lets the polls below reach it.
        Platform.runLater(button::fire);
        // Up to 100 polls 50 ms apart, about 5 seconds, before failing.
        for (int wait = 0; wait < 100; wait++) {
            boolean chosen = onFx(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                        // The choice dialog's list is the only combo box in its pane.
                        DialogPane pane = (DialogPane) window.getScene().getRoot();
                        ((ComboBox<?>) pane.lookup(".combo-box")).getSelectionModel().select(choice);
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        return true;
                    }
                }
                return false;
            });
            if (chosen) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No choice dialog");
    }

    /**
     * Types the text into the field, which the window reads when a key is released.
     */
    private static void type(TextField field, String text) {
        field.setText(text);
        // The key is arbitrary; only the release event makes the window read the field.
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
    }

    /**
     * The editor of the events editor's parameter row.
     */
    private static Node editor(GridPane grid, int row) {
        // Column 1 of the parameter row holds a grid whose top left cell is the editor.
        GridPane cell = (GridPane) cell(grid, row, 1);
        return cell(cell, 0, 0);
    }

    private static Node cell(GridPane grid, int row, int column) {
        for (Node node : grid.getChildren()) {
            // The first node at that row and column is taken.
            if (GridPane.getRowIndex(node) == row && GridPane.getColumnIndex(node) == column) {
                return node;
            }
        }
        throw new AssertionError("No cell " + row + ", " + column);
    }

    @SuppressWarnings("unchecked")
    private static <T> T lookup(Stage stage, String id) {
        // Null when no node has the id; a wrong type fails where the result is used.
        return (T) stage.getScene().lookup("#" + id);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) throws Exception {
        // Private fields of MainController are read by name, so a renamed field fails only when
        // the test runs.
        Field field = MainController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(controller);
    }
}
