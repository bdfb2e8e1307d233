package etc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestCaches.onFx;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import unnamed.ArchiveIds;
import unnamed.BackgroundSettings;
import unnamed.Component;
import unnamed.ComponentDefinition;
import unnamed.EditableTreeCell;
import unnamed.InterfaceDefinition;
import unnamed.NameCache;
import unnamed.Pair;
import unnamed.PropertyCellFactory;
import unnamed.TestCaches;

/**
 * The main window's jobs (1 to 7, 9 to 11 and 21) as a user does them: each test starts the window
 * as Main does (main.fxml and MainController), opens a test cache through the code its menu runs
 * (loadCache), and works the controls on the FX thread. Dialogs that block are answered from the test
 * thread while the handler waits in them. Components are named by their offset in the full
 * interface (see TestCaches): 0 root, 1 scrolling container, 2 filled rectangle inside it, 4 outline
 * rectangle, 5 text; the root starts at the canvas' top left corner.
 */
class MainWindowTest {

    @TempDir
    Path dir;

    private MainController controller;

    /**
     * Set by open and read by full and component: 317 component ids count from the interface id,
     * JS5 ones from 0.
     */
    private boolean is317;

    /**
     * Windows close before the cache does, and the cache is closed after every test so no file
     * under the temporary folder stays open.
     */
    @AfterEach
    void closeWindows() throws Exception {
        TestCaches.closeWindows();
        if (controller != null && controller.cache != null) {
            controller.cache.close();
        }
    }

    /**
     * Jobs 1 and 2: the window opens with Open recent filled from recent_paths.dat, and its items open
     * a 317 and a JS5 cache: the status bar reaches Ready and the interfaces are listed.
     */
    @Test
    void startsWithTheRecentCachesAndOpensThem() throws Exception {
        TestCaches.create317(dir.resolve("317"));
        TestCaches.createJs5(dir.resolve("js5"));
        // Written to the working folder before startWindow, where Open recent is filled from: one
        // count byte, then each path as writeUTF.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("recent_paths.dat"))) {
            out.writeByte(2);
            out.writeUTF(dir.resolve("317").toString());
            out.writeUTF(dir.resolve("js5").toString());
        }
        controller = TestCaches.startWindow();
        Menu recent = get("openRecentMenu");
        assertEquals(List.of(dir.resolve("317").toString(), dir.resolve("js5").toString()),
                onFx(() -> recent.getItems().stream().map(MenuItem::getText).collect(Collectors.toList())));
        // For each recent item, the ids listed in order: the small interface, then the full one.
        int[][] ids = { { TestCaches.SMALL, TestCaches.FULL_317 }, { TestCaches.SMALL, TestCaches.FULL_JS5 } };
        for (int item = 0; item < 2; item++) {
            int index = item;
            run(() -> recent.getItems().get(index).fire());
            TestCaches.waitForReady(controller);
            assertEquals(index == 0, controller.cache.is317());
            assertEquals(Arrays.toString(ids[index]), onFx(() -> Arrays.toString(list().getItems().stream()
                    .mapToInt(InterfaceDefinition::getId).toArray())));
        }
    }

    /**
     * Job 3: selecting an interface builds its tree, draws it and offers Export; leaving it asks
     * nothing until a component was moved, and answering No to the prompt keeps it, from the keyboard
     * too.
     */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void selectsDrawsAndAsksBeforeLeavingAnEditedInterface(boolean is317) throws Exception {
        open(is317);
        // With no edit made, selecting and moving down to the full interface (index 1) shows no
        // dialog.
        assertEquals(List.of(), answering(() -> {
            list().getSelectionModel().select(0);
            key(list(), KeyCode.DOWN, false);
            return null;
        }));
        assertEquals(full(), controller.currentInterface.getId());
        assertFalse(((MenuItem) get("exportMenuItem")).isDisable());
        TreeView<Component> tree = get("tree");
        TreeItem<Component> root = tree.getRoot();
        assertEquals(component(0), root.getChildren().get(0).getValue());
        assertEquals(component(2), root.getChildren().get(0).getChildren().get(0).getChildren().get(0).getValue());
        assertEquals(TestCaches.FILL_COLOUR, pixel(20, 20));
        assertEquals(TestCaches.OUTLINE_COLOUR, pixel(230, 40));

        // Selecting the rectangle and moving it a pixel marks the interface edited, so the next
        // move asks.
        press(20, 20, false);
        key(controller.canvas, KeyCode.RIGHT, false);
        assertEquals(List.of("Changes not saved"), answering(() -> key(list(), KeyCode.UP, false), "No"));
        assertEquals(full(), controller.currentInterface.getId());
        assertEquals(1, onFx(() -> list().getSelectionModel().getSelectedIndex()));
    }

    /**
     * Job 4: Tab draws at 190 x 261 and Fixed at 512 x 334; Black sets the black background.
     */
    @Test
    void rendersAtTheChosenSizeOnTheChosenBackground() throws Exception {
        open(false);
        selectFull();
        // fire returns "" so that it runs before size() is read within the same FX call.
        assertEquals("190x261", onFx(() -> fire("tabScreenMenuItem") + size()));
        assertEquals("512x334", onFx(() -> fire("fixedScreenMenuItem") + size()));
        onFx(() -> fire("blackMenuItem"));
        assertEquals(1, BackgroundSettings.mode);
        // Going back to grid leaves BackgroundSettings.mode, which is static, as the other tests
        // expect it.
        onFx(() -> fire("gridMenuItem"));
        assertEquals(0, BackgroundSettings.mode);
    }

    /**
     * Job 5: a click on the canvas picks the deepest component under it and fills the property table,
     * Ctrl+click adds to the selection, and the editors write their fields: spinner, colour picker
     * (24-bit, drawn at once; labelled "Background color" on rectangles), Add and Remove index on the
     * options, a negative number typed into a new int array element, a text typed into its cell, the
     * type and parent combo boxes.
     */
    @Test
    void picksComponentsAndEditsTheirProperties() throws Exception {
        open(false);
        selectFull();
        // The outline rectangle dragged over the filled one, which is deeper: a click on both picks the latter.
        press(240, 15, false);
        drag(40, 25);
        press(40, 30, false);
        assertEquals(List.of(component(2)), selected());
        // Ctrl adds the text component to the selection and keeps the rectangle.
        press(240, 85, true);
        assertEquals(List.of(component(2), component(5)), selected());

        press(20, 20, false);
        run(() -> ((Spinner<Integer>) row("originalX").editor).getValueFactory().setValue(7));
        assertEquals(7, component(2).definition.originalX);
        assertEquals("Background color", onFx(() -> cell(PropertyCellFactory.class, item("textColor")).getText()));
        run(() -> {
            ColorPicker picker = (ColorPicker) row("textColor").editor;
            picker.setValue(Color.rgb(0, 128, 255));
            picker.fireEvent(new ActionEvent());
        });
        // Color.rgb(0, 128, 255) is stored as 24-bit RGB: 0x00 << 16 | 0x80 << 8 | 0xFF =
        // 0x0080FF.
        assertEquals(0x0080FF, component(2).definition.textColor);
        assertEquals(0x0080FF, pixel(20, 20));

        selectInTree(component(4));
        assertEquals("[Select]", onFx(() -> cell(EditableTreeCell.class, item("options")).getText()));
        // The first context menu item on the options row adds an element: 1 becomes 2.
        run(() -> cell(EditableTreeCell.class, item("options")).getContextMenu().getItems().get(0).fire());
        assertEquals(2, component(4).definition.options.length);
        // The first item on the element row removes that index, so the one left is the added one,
        // not "Select".
        run(() -> cell(EditableTreeCell.class, item("options").getChildren().get(0)).getContextMenu().getItems()
                .get(0).fire());
        assertEquals(1, component(4).definition.options.length);
        assertFalse("Select".equals(component(4).definition.options[0]));
        run(() -> cell(EditableTreeCell.class, item("varTransmitTriggers")).getContextMenu().getItems().get(0).fire());
        run(() -> {
            TreeTableView<Pair<String, Object>> table = get("treeTable");
            EditableTreeCell cell = cell(EditableTreeCell.class, item("varTransmitTriggers").getChildren().get(0));
            // Editing column 1 puts a TextField in the cell as its graphic; ENTER commits what it
            // holds.
            table.edit(cell.getIndex(), (TreeTableColumn<Pair<String, Object>, ?>) table.getColumns().get(1));
            ((TextField) cell.getGraphic()).setText("-5");
            key(cell.getGraphic(), KeyCode.ENTER, false);
        });
        assertEquals(-5, component(4).definition.varTransmitTriggers[0]);

        press(240, 85, false);
        run(() -> {
            TreeTableView<Pair<String, Object>> table = get("treeTable");
            EditableTreeCell cell = cell(EditableTreeCell.class, item("text"));
            table.edit(cell.getIndex(), (TreeTableColumn<Pair<String, Object>, ?>) table.getColumns().get(1));
            ((TextField) cell.getGraphic()).setText("Edited");
            key(cell.getGraphic(), KeyCode.ENTER, false);
        });
        assertEquals("Edited", component(5).definition.text);
        choose("type", 5);
        assertEquals(5, component(5).definition.type);
        choose("parentId", -1);
        assertEquals(-1, component(5).definition.parentId);
        // A parent id of -1 makes the component one of the interface's roots.
        assertTrue(controller.currentInterface.roots.contains(component(5)));
    }

    /**
     * Job 6: dragging moves the selection (and, in 317 caches, the parent's child position), arrow
     * keys move it by a pixel, the wheel scrolls a container (and the property table shows it) and
     * leaves its children's stored positions as they are; Disable dragging and Lock container
     * selection are kept.
     */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void movesComponentsByMouseKeysAndWheel(boolean is317) throws Exception {
        open(is317);
        selectFull();
        ComponentDefinition rectangle = component(2).definition;
        press(20, 20, false);
        drag(25, 23);
        assertEquals("5,3", rectangle.originalX + "," + rectangle.originalY);
        if (is317) {
            ComponentDefinition container = component(1).definition;
            // In 317 caches the position is also kept in the parent's childX and childY at the
            // child's index.
            assertEquals("5,3", container.childX[0] + "," + container.childY[0]);
        }
        // Dragging is turned off for one drag and back on; the drag goes on from the last press,
        // and the position below shows it moved nothing.
        onFx(() -> fire("disableDraggingMenuItem"));
        drag(35, 33);
        onFx(() -> fire("disableDraggingMenuItem"));
        key(controller.canvas, KeyCode.RIGHT, false);
        // Only the arrow key moved it: 5 to 6.
        assertEquals("6,3", rectangle.originalX + "," + rectangle.originalY);

        press(100, 100, false);
        assertEquals(List.of(component(1)), selected());
        run(() -> {
            Point2D at = controller.canvas.localToScene(100, 100);
            controller.canvas.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, at.getX(), at.getY(), at.getX(),
                    at.getY(), false, false, false, false, false, false, 0, -40, 0, -40,
                    ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0,
                    null));
        });
        // A wheel deltaY of -40 scrolls the container by 4.
        assertEquals(4, component(1).definition.scrollY);
        assertEquals(4, onFx(() -> row("scrollY").value));
        // The child keeps its stored originalY while its container scrolls.
        assertEquals(3, rectangle.originalY);
        onFx(() -> fire("lockContainerSelection"));
        // With the lock on, a press on the container selects nothing.
        press(100, 100, false);
        assertEquals(List.of(), selected());
    }

    /**
     * Job 7: Add component, Ctrl+C and Ctrl+V (the copy and its children numbered after the last
     * id, the copy alone selected), Delete of two components (which leaves a 317 interface's base
     * container), and a custom name, which an empty answer leaves as it is.
     */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void addsPastesRemovesAndNamesComponents(boolean is317) throws Exception {
        open(is317);
        selectFull();
        List<Component> before = onFx(() -> controller.currentInterface.getAllComponents());
        int last = before.get(before.size() - 1).getId();
        run(() -> ((Button) get("addComponentButton")).fire());
        assertEquals(last + 1, onFx(() -> controller.currentInterface.getLast().getId()));

        TreeView<Component> tree = get("tree");
        selectInTree(component(1));
        key(tree, KeyCode.C, true);
        selectInTree(component(0));
        key(tree, KeyCode.V, true);
        // Skips the components there before and the added one; the next three are the pasted
        // container and its children.
        List<Component> pasted = onFx(() -> controller.currentInterface.getAllComponents()).subList(before.size() + 1,
                before.size() + 4);
        assertEquals(List.of(last + 2, last + 3, last + 4),
                pasted.stream().map(Component::getId).collect(Collectors.toList()));
        assertTrue(component(0).children.contains(pasted.get(0)));
        assertEquals(pasted.get(0).definition.id, pasted.get(1).definition.parentId);

        assertEquals(List.of(pasted.get(0)), selected());
        // select without clearing keeps the pasted copy selected, so Delete removes two
        // components: the added one and the copy with its children.
        run(() -> tree.getSelectionModel().select(call("findTreeItem", last + 1)));
        key(tree, KeyCode.DELETE, false);
        assertEquals(before.size(), onFx(() -> controller.currentInterface.getAllComponents().size()));
        // In 317, deleting the base container leaves the count as it was.
        if (is317) {
            selectInTree(component(0));
            key(tree, KeyCode.DELETE, false);
            assertEquals(before.size(), onFx(() -> controller.currentInterface.getAllComponents().size()));
        }

        selectInTree(component(5));
        answering(() -> fire("customNameMenuItem"), "OK=Greeting");
        assertEquals("Greeting", NameCache.getComponentName(full(), component(5).getId()));
        // "OK=" types an empty name; the prompt then shows its header again and the earlier name
        // stays.
        assertEquals(List.of("Enter a custom component name."), answering(() -> fire("customNameMenuItem"), "OK="));
        assertEquals("Greeting", NameCache.getComponentName(full(), component(5).getId()));
    }

    /**
     * Job 9: Ctrl+S, pressed while the canvas has the focus after a move, writes the interface into the
     * cache, and reopening the cache shows the change.
     */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void savesWithCtrlSIntoTheCache(boolean is317) throws Exception {
        open(is317);
        selectFull();
        press(20, 20, false);
        key(controller.canvas, KeyCode.RIGHT, false);
        assertEquals(List.of("Interface " + full() + " packed."),
                answering(() -> key(controller.canvas, KeyCode.S, true)));
        // While the cache is read, the open interface keeps the cache it came from.
        Object saved = controller.cache;
        assertSame(saved, onFx(() -> {
            call("loadCache", dir.resolve(is317 ? "317" : "js5").toString());
            // The FX thread is held for a second after loadCache returns; controller.cache must
            // still be the old cache then.
            Thread.sleep(1000);
            return controller.cache;
        }));
        TestCaches.waitForReady(controller);
        selectFull();
        // One RIGHT press moved the rectangle from 0 to 1; reopening from disk shows the saved
        // value.
        assertEquals(1, component(2).definition.originalX);
    }

    /**
     * Job 10: New interface (cancelling the id prompt adds none), duplicating an interface (the copy's
     * components carry its id, and leaving it asks nothing) and deleting one, which stays gone after a
     * search.
     */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void createsDuplicatesAndDeletesInterfaces(boolean is317) throws Exception {
        open(is317);
        answering(() -> fire("newMenuItem"), "Cancel");
        assertEquals(2, onFx(() -> list().getItems().size()));
        assertEquals(List.of("Choose your interface id", "New interface added."),
                answering(() -> fire("newMenuItem"), "OK", "OK"));
        int created = onFx(() -> list().getItems().get(2).getId());
        assertEquals(is317 ? 14 : 2, created);

        selectFull();
        answering(() -> fire("duplicateInterfaceMenuItem"), "Yes", "OK");
        InterfaceDefinition copy = onFx(() -> list().getItems().get(3));
        run(() -> list().getSelectionModel().select(copy));
        List<Component> components = copy.getAllComponents();
        assertEquals(is317 ? 12 : 10, components.size());
        for (Component component : components.subList(1, components.size())) {
            // 317 copies number their components after the new interface: with created at 14, the
            // component at index 1 has id 16. JS5 copies keep the interface id in the parent id's
            // upper 16 bits.
            assertEquals(is317 ? created + 1 + components.indexOf(component) : copy.getId(),
                    is317 ? component.getId() : component.definition.parentId >>> 16);
        }
        assertEquals(List.of(), answering(() -> key(list(), KeyCode.UP, false)));
        run(() -> list().getSelectionModel().select(copy));

        answering(() -> fire("deleteInterfaceMenuItem"), "Yes", "OK");
        // Typing and clearing the search runs the filter again, so a deleted interface would come
        // back here if it were still kept.
        assertEquals(3, onFx(() -> {
            ((TextField) get("searchInterfaces")).setText("1");
            ((TextField) get("searchInterfaces")).setText("");
            return list().getItems().size();
        }));
        // Reopening from disk shows the deletion was written to the cache.
        TestCaches.loadCache(controller, dir.resolve(is317 ? "317" : "js5"));
        assertFalse(onFx(() -> list().getItems().stream().anyMatch(inter -> inter.getId() == copy.getId())));
    }

    /**
     * Job 11: the interface search keeps the interfaces whose id or component texts match; the
     * component search lists each matching component once.
     */
    @Test
    void searchesInterfacesAndComponents() throws Exception {
        open(true);
        TextField interfaces = get("searchInterfaces");
        assertEquals(List.of(TestCaches.FULL_317), onFx(() -> {
            interfaces.setText("Hello");
            return list().getItems().stream().map(InterfaceDefinition::getId).collect(Collectors.toList());
        }));
        assertEquals(0, onFx(() -> {
            interfaces.setText("nowhere");
            return list().getItems().size();
        }));
        assertEquals(2, onFx(() -> {
            interfaces.setText("");
            return list().getItems().size();
        }));
        selectFull();
        TreeView<Component> tree = get("tree");
        // The sprite matches by its name ("tile,0") and by its tooltip ("Select").
        assertEquals(List.of(component(3), component(5), component(6), component(11)), onFx(() -> {
            ((TextField) get("searchComponents")).setText("l");
            return tree.getRoot().getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
        }));
    }

    /**
     * Job 21 and the cancelled RS2 index prompt: About opens its window; cancelling the prompt keeps
     * the working index.
     */
    @Test
    void opensAboutAndKeepsTheIndexWhenItsPromptIsCancelled() throws Exception {
        controller = TestCaches.startWindow();
        onFx(() -> fire("aboutMenuItem"));
        assertTrue(onFx(() -> Window.getWindows().stream()
                .anyMatch(window -> window.isShowing() && "About".equals(((Stage) window).getTitle()))));
        assertEquals(List.of("Set RS2 interface working index"), answering(() -> fire("rs2InterfaceIndex"), "Cancel"));
        // The index stays at 3 after the prompt is cancelled.
        assertEquals(3, ArchiveIds.workingIndex);
    }

    /**
     * Job 15: the interface index set through its prompt is the one the interfaces are then listed
     * from and created in.
     */
    @Test
    void listsAndCreatesInterfacesInTheIndexSetForThem() throws Exception {
        Path cache = dir.resolve("js5");
        TestCaches.createJs5(cache);
        TestCaches.addIndex(cache, 10);
        controller = TestCaches.startWindow();
        try {
            // "OK=10" types the index into the prompt; the second OK answers the dialog that
            // follows.
            answering(() -> fire("rs2InterfaceIndex"), "OK=10", "OK");
            TestCaches.loadCache(controller, cache);
            assertEquals(0, onFx(() -> list().getItems().size()));
            answering(() -> fire("newMenuItem"), "OK", "OK");
            TestCaches.loadCache(controller, cache);
            assertEquals(List.of(0), onFx(() -> list().getItems().stream().map(InterfaceDefinition::getId).collect(Collectors.toList())));
        } finally {
            // workingIndex is static, so it is put back even when an assertion fails, or later
            // tests would read index 10.
            ArchiveIds.workingIndex = ArchiveIds.INTERFACES;
        }
    }

    /**
     * A folder that is not a cache shows the exception dialog and leaves the open cache in use.
     */
    @Test
    void aFolderThatIsNotACacheShowsTheErrorAndKeepsTheOpenCache() throws Exception {
        open(false);
        Object cache = controller.cache;
        Path empty = Files.createDirectories(dir.resolve("empty"));
        // An empty folder is not a cache: the exception dialog shows and controller.cache stays
        // the one that was open.
        assertEquals(List.of("An exception has occurred."), answering(() -> call("loadCache", empty.toString()), "OK"));
        assertSame(cache, controller.cache);
        selectFull();
        assertEquals(TestCaches.FILL_COLOUR, pixel(20, 20));
    }

    /**
     * Writes the test cache, starts the window and opens the cache.
     */
    private void open(boolean is317) throws Exception {
        this.is317 = is317;
        Path cache = TestCaches.create(dir.resolve(is317 ? "317" : "js5"), is317);
        controller = TestCaches.startWindow();
        TestCaches.loadCache(controller, cache);
    }

    /**
     * Runs the action on the FX thread and answers each dialog that opens meanwhile, blocking or not:
     * with the next answer (the start of a button's text; "OK=text" types the text into the dialog's
     * field first), or with its first button when no answer is left. Returns the dialogs' headers.
     */
    private List<String> answering(Callable<?> action, String... answers) throws Exception {
        FutureTask<?> task = new FutureTask<>(action);
        Platform.runLater(task);
        Deque<String> left = new ArrayDeque<>(Arrays.asList(answers));
        List<String> headers = new ArrayList<>();
        // 400 rounds of 50 ms: about 20 seconds for every dialog to show and be answered.
        for (int wait = 0; wait < 400; wait++) {
            // Read before dialogs are looked for: a dialog the action opened before it ended is
            // then answered before returning.
            boolean done = task.isDone();
            String header = onFx(() -> answer(left));
            // No sleep after an answer, so a dialog that opens from the one answered is found in
            // the next round.
            if (header != null) {
                headers.add(header);
            } else if (done && left.isEmpty()) {
                // Rethrows, wrapped, what the action threw.
                task.get();
                return headers;
            } else {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("Unanswered: " + left + ", dialogs seen: " + headers);
    }

    private String answer(Deque<String> answers) {
        for (Window window : Window.getWindows()) {
            // Only windows whose scene root is a DialogPane are answered, one per call; the About
            // stage is left showing.
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                DialogPane pane = (DialogPane) window.getScene().getRoot();
                // poll gives null once no answer is left, and String.valueOf turns it into "null",
                // so the first button is taken unless a button's text starts with that. A limit of
                // 2 keeps any later '=' in the typed text, and "OK=" types an empty string.
                String[] answer = String.valueOf(answers.poll()).split("=", 2);
                if (answer.length > 1) {
                    ((TextField) pane.lookup(".text-field")).setText(answer[1]);
                }
                // A button matches when its text starts with the answer; with no match the first
                // button is used.
                ButtonType button = pane.getButtonTypes().stream().filter(type -> type.getText().startsWith(answer[0]))
                        .findFirst().orElse(pane.getButtonTypes().get(0));
                ((Button) pane.lookupButton(button)).fire();
                return pane.getHeaderText();
            }
        }
        return null;
    }

    /**
     * Lets a void body that throws checked exceptions run through onFx.
     */
    private static void run(Action action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    private interface Action {
        void run() throws Exception;
    }

    private int full() {
        return is317 ? TestCaches.FULL_317 : TestCaches.FULL_JS5;
    }

    private void selectFull() throws Exception {
        run(() -> list().getItems().stream().filter(inter -> inter.getId() == full())
                .forEach(list().getSelectionModel()::select));
    }

    /**
     * The component of the open full interface at the offset.
     */
    private Component component(int offset) throws Exception {
        return onFx(() -> controller.currentInterface.getComponent((is317 ? TestCaches.FULL_317 : 0) + offset));
    }

    private List<Component> selected() throws Exception {
        TreeView<Component> tree = get("tree");
        return onFx(() -> tree.getSelectionModel().getSelectedItems().stream().map(TreeItem::getValue)
                .collect(Collectors.toList()));
    }

    private void selectInTree(Component component) throws Exception {
        TreeView<Component> tree = get("tree");
        run(() -> {
            tree.getSelectionModel().clearSelection();
            tree.getSelectionModel().select(call("findTreeItem", component.getId()));
        });
    }

    private ListView<InterfaceDefinition> list() {
        return controller.interfaces;
    }

    /**
     * The colour (RGB) the canvas shows at the point.
     */
    private int pixel(int x, int y) throws Exception {
        // The snapshot is taken on the FX thread; the mask drops the alpha byte to compare with
        // 24-bit RGB.
        return onFx(() -> controller.canvas.snapshot(null, null).getPixelReader().getArgb(x, y) & 0xFFFFFF);
    }

    private String size() throws Exception {
        javafx.geometry.Dimension2D size = get("canvasSize");
        return (int) size.getWidth() + "x" + (int) size.getHeight();
    }

    private void press(double x, double y, boolean control) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, control);
    }

    private void drag(double x, double y) throws Exception {
        mouse(MouseEvent.MOUSE_DRAGGED, x, y, false);
    }

    private void mouse(javafx.event.EventType<MouseEvent> type, double x, double y, boolean control) throws Exception {
        run(() -> {
            // Points are given in canvas coordinates and turned into scene ones, which are used
            // for the screen position too.
            Point2D at = controller.canvas.localToScene(x, y);
            // The primary button is marked down, so a drag is seen as one with the button held.
            controller.canvas.fireEvent(new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(),
                    MouseButton.PRIMARY, 1, false, control, false, false, true, false, false, false, false, false,
                    null));
        });
    }

    /**
     * Returns null so a key press can be the whole body of a Callable for answering.
     */
    private Object key(Node target, KeyCode code, boolean control) throws Exception {
        // Only KEY_PRESSED is sent, with no release or typed event.
        run(() -> target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false)));
        return null;
    }

    /**
     * Clicks the menu item as its menu does: a check item toggles, a radio item is selected, then it fires.
     */
    private String fire(String name) throws Exception {
        MenuItem item = get(name);
        // Set before fire, as a click on the item would do, so the handler sees the new state.
        if (item instanceof CheckMenuItem) {
            ((CheckMenuItem) item).setSelected(!((CheckMenuItem) item).isSelected());
        } else if (item instanceof RadioMenuItem) {
            ((RadioMenuItem) item).setSelected(true);
        }
        item.fire();
        return "";
    }

    private TreeItem<Pair<String, Object>> item(String property) throws Exception {
        TreeTableView<Pair<String, Object>> table = get("treeTable");
        // Fails with NoSuchElementException when no top-level row has that name.
        return table.getRoot().getChildren().stream().filter(row -> row.getValue().name.equals(property)).findFirst()
                .get();
    }

    private Pair<String, Object> row(String property) throws Exception {
        return item(property).getValue();
    }

    /**
     * Picks the item with the value in the property's combo box.
     */
    private void choose(String property, int value) throws Exception {
        run(() -> {
            ComboBox<Pair<String, Object>> combo = (ComboBox<Pair<String, Object>>) row(property).editor;
            // value is boxed to Integer; only items whose value equals it as an Integer match.
            combo.getSelectionModel().select(combo.getItems().stream().filter(item -> item.value.equals(value))
                    .findFirst().get());
        });
    }

    /**
     * The shown cell of the given class in the property table's row.
     */
    private <T extends TreeTableCell<?, ?>> T cell(Class<T> type, TreeItem<Pair<String, Object>> item)
            throws Exception {
        TreeTableView<Pair<String, Object>> table = get("treeTable");
        // Cells exist only for rows in view, so the row is scrolled to and laid out before they
        // are searched.
        table.scrollTo(table.getRow(item));
        table.layout();
        for (Node node : table.lookupAll(".tree-table-cell")) {
            // The row is matched by its TreeItem itself, not by an equal one.
            if (type.isInstance(node) && ((TreeTableCell<?, ?>) node).getTableRow().getTreeItem() == item) {
                return type.cast(node);
            }
        }
        throw new AssertionError("No cell shown for " + item.getValue().name);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) throws Exception {
        // Reads the private field as it is at the time of the call; a wrong type fails only where
        // the result is assigned.
        Field field = MainController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(controller);
    }

    @SuppressWarnings("unchecked")
    private <T> T call(String name, Object argument) throws Exception {
        // Takes the first declared method with that name and one parameter; what the method throws
        // arrives wrapped in InvocationTargetException.
        for (Method method : MainController.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                return (T) method.invoke(controller, argument);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
