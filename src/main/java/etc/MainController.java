package etc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Dimension2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import unnamed.Offset;
import unnamed.ResizableCanvas;
import unnamed.InterfaceTools;
import unnamed.PropertyCellFactory;
import unnamed.EditableTreeCell;
import unnamed.NameCellValueFactory;
import unnamed.ValueCellValueFactory;
import unnamed.WindowLauncher;
import unnamed.ComponentRef;
import unnamed.FKeysWindow;
import unnamed.SpritePickerWindow;
import unnamed.IndexedFile;
import unnamed.ScriptsEditorWindow;
import unnamed.SpriteEditorLauncher;
import unnamed.ApplicationLog;
import unnamed.Pair;
import unnamed.ArrayConverter;
import unnamed.NameCache;
import unnamed.InterfaceManager;
import unnamed.SpriteGroup;
import unnamed.ArchiveIds;
import unnamed.BackgroundSettings;
import unnamed.DefinitionCache;
import unnamed.CacheMode;
import unnamed.ArchiveIndex;
import unnamed.Archive;
import unnamed.Sprite2;
import unnamed.CanvasRenderer;
import unnamed.ArchiveFile;
import unnamed.ProgressAdapter;
import unnamed.EditorHint;
import unnamed.ComponentDefinition;
import unnamed.Codec;
import unnamed.Component;
import unnamed.ComponentList;
import unnamed.InterfaceDefinition;
import unnamed.ComponentSettings;
import unnamed.GameInterface;
import unnamed.InterfaceSize;

/**
 * Holds the state of one loaded cache and at most one open interface at a time; the controls
 * injected below are wired up in initialize.
 */
public class MainController implements Initializable {

    @FXML
    private VBox mainPane;

    @FXML
    private MenuItem openMenuItem;

    @FXML
    private Menu openRecentMenu;

    @FXML
    private MenuItem newMenuItem;

    @FXML
    private MenuItem saveMenuItem;

    @FXML
    private MenuItem copyInterfacesMenuItem;

    @FXML
    private MenuItem spriteEditorMenuItem;

    @FXML
    private MenuItem duplicateInterfaceMenuItem;

    @FXML
    private MenuItem deleteInterfaceMenuItem;

    @FXML
    private MenuItem dumpMenuItem;

    @FXML
    private MenuItem rs2InterfaceIndex;

    @FXML
    private MenuItem importMenuItem;

    @FXML
    private MenuItem exportMenuItem;

    /**
     * Every interface of the loaded cache, in the order loadCache adds them; the list view shows a
     * filtered subset while the interface search box has text, and new, duplicate and delete
     * update both lists.
     */
    public List<InterfaceDefinition> interfaceList = new ArrayList<>();

    /**
     * Items are the interfaces currently shown; a mouse press or an up or down key here first asks
     * whether to discard unsaved edits of currentInterface.
     */
    @FXML
    ListView<InterfaceDefinition> interfaces;

    @FXML
    private TreeView<Component> tree;

    @FXML
    private TreeTableView<Pair<String, Object>> treeTable;

    @FXML
    private TreeTableColumn<Pair<String, Object>, String> propertyColumn;

    @FXML
    private TreeTableColumn<Pair<String, Object>, Object> valueColumn;

    /**
     * Written from the loading thread only through Platform.runLater, since JavaFX controls may be
     * changed only on the application thread.
     */
    @FXML
    public Label statusText;

    @FXML
    private BorderPane canvasPane;

    /**
     * Each toggle carries an InterfaceSize as user data, set in initialize; the canvas resize
     * listener reads the selected one, so a toggle must be selected before the canvas is resized
     * once a renderer exists.
     */
    @FXML
    ToggleGroup renderModeGroup;

    /**
     * Its toggles carry 0 for the grid and 1 for black as user data, copied into
     * BackgroundSettings.mode when the choice changes.
     */
    @FXML
    private ToggleGroup backgroundGroup;

    @FXML
    private RadioMenuItem tabScreenMenuItem;

    @FXML
    private RadioMenuItem fixedScreenMenuItem;

    @FXML
    RadioMenuItem fullScreenMenuItem;

    @FXML
    private RadioMenuItem gridMenuItem;

    @FXML
    private RadioMenuItem blackMenuItem;

    @FXML
    private CustomMenuItem customNameMenuItem;

    @FXML
    private CustomMenuItem copyMenuItem;

    @FXML
    private CustomMenuItem pasteMenuItem;

    @FXML
    private CustomMenuItem eventsContextMenuItem;

    @FXML
    private CustomMenuItem keysContextMenuItem;

    @FXML
    private CustomMenuItem removeContextMenuItem;

    @FXML
    private Tooltip eventsTooltip;

    @FXML
    private Tooltip removeTooltip;

    @FXML
    private Button addComponentButton;

    /**
     * Created here rather than by FXML; initialize binds its size to canvasPane and places it in
     * the pane's center.
     */
    public ResizableCanvas canvas = new ResizableCanvas();

    @FXML
    private MenuItem aboutMenuItem;

    @FXML
    private Button orderButton;

    @FXML
    private CheckMenuItem lockContainerSelection;

    @FXML
    private CheckMenuItem ignoreMissingParentComponents;

    @FXML
    private CheckMenuItem disableDraggingMenuItem;

    @FXML
    private MenuItem scriptsManagerMenuItem;

    @FXML
    private TextField searchInterfaces;

    @FXML
    private TextField searchComponents;

    /**
     * Static copy of the ignoreMissingParentComponents check item, kept up to date by its listener
     * in initialize.
     */
    public static boolean ignoreMissingParents = false;

    /**
     * Tree root whose value is a Component built from a null ComponentDefinition and named "Root";
     * the interface's top-level components hang under it. In 317 caches the root is hidden and its
     * first child is taken as the base container, which can't be removed.
     */
    private TreeItem<Component> rootItem = new TreeItem(new Component((ComponentDefinition) null) {
        @Override
        public final String toString() {
            return "Root";
        }
    });

    /**
     * Hidden root of the property table; populateProperties gives it one child row per non-static
     * field of the selected definition, and applyPropertyEdit reads all of them back.
     */
    private final TreeItem<Pair<String, Object>> propertyRoot = new TreeItem(new Pair("Root", "Root"));

    /**
     * Replaced only on the JavaFX thread, inside loadCache, together with the reset of everything
     * tied to the previous cache.
     */
    public DefinitionCache cache;
    /**
     * Resized to canvasSize, and its current buffer brackets each render.
     */
    public CanvasRenderer renderer;
    /**
     * The open interface, or null before one is selected and after a cache load; most handlers
     * return early while it is null.
     */
    public InterfaceDefinition currentInterface;
    /**
     * Pixel size the interface is laid out and drawn at: the enum's fixed width and height in TAB
     * and FIXED mode, the live canvas size in FULL mode. Null until a render mode is chosen.
     */
    private Dimension2D canvasSize;
    /**
     * Components selected in the tree, in the tree's selection order, rebuilt on every selection
     * change; dragging, arrow keys, copying and removal act on it.
     */
    private final ComponentList selection = new ComponentList();
    /**
     * Mouse position of the last press or drag event, so each drag step moves components by the
     * difference from the previous event, not from the press.
     */
    private Offset dragState = new Offset();
    /**
     * The component chosen by the last copy, or null; pasting builds a new Component from it each
     * time, so one copy can be pasted many times. Cleared when another cache is loaded.
     */
    private Component clipboard;

    /**
     * Set for 317 caches and null otherwise (see loadCache); the handlers below branch on it or on
     * cache.is317(), which pick the same case.
     */
    public InterfaceManager interfaceGroup;

    /**
     * Runs once, after FXML has injected the controls, and wires each one; it ends by loading the
     * name cache and filling the recent-paths menu.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Multiple selection lets Ctrl-clicks in the tree and on the canvas select several
        // components, which the selection listener copies into selection.
        tree.setRoot(rootItem);
        tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        treeTable.setShowRoot(false);
        treeTable.setRoot(propertyRoot);
        propertyColumn.setCellValueFactory(new NameCellValueFactory());
        propertyColumn.setCellFactory(PropertyCellFactory::new);
        // Commits from either column are handled the same way: the edited row, or its parent when
        // the row sits below a field row, is collapsed and expanded again so its child rows are
        // shown anew, and then the whole table is written back to the selected definition.
        propertyColumn.setOnEditCommit(e -> {
            TreeItem<Pair<String, ?>> treeItem = ((TreeTableColumn.CellEditEvent<Pair<String, ?>, ?>) (Object) e)
                    .getRowValue();
            // Only top-level field rows get a type in populateProperties, so a row whose parent
            // has no type is itself a field row and is kept; a deeper row is replaced by its
            // parent.
            if (treeItem.getParent().getValue().type == null) {
                treeItem = ((TreeTableColumn.CellEditEvent<Pair<String, ?>, ?>) (Object) e).getRowValue();
            } else {
                treeItem = treeItem.getParent();
            }
            treeItem.setExpanded(false);
            TreeItem<Pair<String, ?>> finalTreeItem = treeItem;
            // The expand is queued with runLater so it runs after the collapse has been handled.
            Platform.runLater(() -> finalTreeItem.setExpanded(true));
            // Writes the whole property tree into the selected component's definition, not just
            // this cell, and redraws.
            applyPropertyEdit();
        });
        // The two columns split the width: the name column takes half and the value column half
        // less 19 pixels.
        propertyColumn.prefWidthProperty().bind(treeTable.widthProperty().divide(2));
        valueColumn.setCellValueFactory(new ValueCellValueFactory());
        valueColumn.setCellFactory(EditableTreeCell::new);
        // Same handling as the property column's commit above.
        valueColumn.setOnEditCommit(e -> {
            TreeItem<Pair<String, ?>> treeItem = ((TreeTableColumn.CellEditEvent<Pair<String, ?>, ?>) (Object) e)
                    .getRowValue();
            if (treeItem.getParent().getValue().type == null) {
                treeItem = ((TreeTableColumn.CellEditEvent<Pair<String, ?>, ?>) (Object) e).getRowValue();
            } else {
                treeItem = treeItem.getParent();
            }
            treeItem.setExpanded(false);
            TreeItem<Pair<String, ?>> finalTreeItem = treeItem;
            Platform.runLater(() -> finalTreeItem.setExpanded(true));
            applyPropertyEdit();
        });
        valueColumn.prefWidthProperty().bind(treeTable.widthProperty().divide(2).subtract(19));
        // Nothing happens before a renderer exists. In FULL mode canvasSize follows the canvas, so
        // the interface is laid out at the new size; in TAB and FIXED mode canvasSize keeps the
        // fixed size and the renderer is only resized to it again.
        InvalidationListener resizeListener = e -> {
            if (renderer == null) {
                return;
            }
            if (renderModeGroup.getSelectedToggle().getUserData() == InterfaceSize.FULL) {
                canvasSize = new Dimension2D(canvas.getWidth(), canvas.getHeight());
            }
            renderer.resize((int) canvasSize.getWidth(), (int) canvasSize.getHeight());
            renderCanvas();
        };
        // A filter, so Ctrl+S also saves while the canvas, which consumes every key, has the focus.
        mainPane.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Only Ctrl combinations are handled; Ctrl+S calls the save item's action directly
            // with a null event, which the save handler doesn't read, and consuming the key stops
            // the focused control from handling it as well.
            if (!e.isControlDown()) {
                return;
            }
            switch (e.getCode()) {
                case S:
                    saveMenuItem.getOnAction().handle(null);
                    e.consume();
                    break;
            }
        });
        // Binding makes the canvas follow the pane; the listeners then fire once per width or
        // height change, so a diagonal resize renders twice.
        canvas.widthProperty().bind(canvasPane.widthProperty());
        canvas.heightProperty().bind(canvasPane.heightProperty());
        canvas.widthProperty().addListener(resizeListener);
        canvas.heightProperty().addListener(resizeListener);
        // Runs before the list changes its selection. Consuming the press keeps the current
        // interface open when the user declines to discard unsaved edits; the filter runs on any
        // press in the list, including one on the item already open. In 317 caches the interface
        // being left is then passed to interfaceGroup.takeSnapshot.
        interfaces.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (currentInterface == null) {
                return;
            }
            if (!confirmDiscardChanges()) {
                e.consume();
                return;
            }
            if (cache.is317()) {
                interfaceGroup.takeSnapshot(currentInterface);
            }
        });
        // The keyboard counterpart of the mouse filter above; only the UP and DOWN keys go through
        // the unsaved-edits check.
        interfaces.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (currentInterface == null) {
                return;
            }
            switch (e.getCode()) {
                case UP:
                case DOWN:
                    if (!confirmDiscardChanges()) {
                        e.consume();
                        return;
                    }
                    if (cache.is317()) {
                        interfaceGroup.takeSnapshot(currentInterface);
                    }
                    break;
            }
        });
        // Opens the interface picked in the list: it is loaded from the cache, becomes
        // currentInterface, its tree is rebuilt and drawn, and the old tree selection and property
        // rows are dropped. A null selection, as when the list is cleared, is ignored.
        interfaces.getSelectionModel().selectedItemProperty().addListener((e, oldValue, anInterface) -> {
            if (anInterface == null) {
                return;
            }
            ApplicationLog.log("Opening " + anInterface.toString().toLowerCase() + ".");
            anInterface.load(cache);
            currentInterface = anInterface;
            rebuildTree();
            renderCanvas();
            tree.getSelectionModel().clearSelection();
            propertyRoot.getChildren().clear();
            // In 317 caches new components go under the first root (see addComponentButton), so
            // adding is disabled unless that root is a container (type 0).
            addComponentButton.setDisable((cache.is317()) && currentInterface.roots.get(0).definition.type != 0);
            // Ordering needs at least two components.
            orderButton.setDisable(currentInterface.getAllComponents().size() > 1 ? false : true);
            saveMenuItem.setDisable(false);
            if (cache.supportsExport()) {
                exportMenuItem.setDisable(false);
            }
        });
        // With no interface selected the list offers no context menu, so its items are only shown
        // when there is an interface to act on.
        interfaces.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, ev -> {
            InterfaceDefinition anInterface = interfaces.getSelectionModel().getSelectedItem();
            if (anInterface == null) {
                ev.consume();
            }
        });
        // Keys in the tree are ignored while nothing or only the root is selected. Delete removes
        // every selected component; Ctrl+C copies the first selected one and Ctrl+V pastes the
        // clipboard under the selected item.
        tree.setOnKeyPressed(e -> {
            TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
            if (treeItem == null || treeItem == rootItem) {
                return;
            }
            switch (e.getCode()) {
                case DELETE:
                    removeSelectedComponents();
                    e.consume();
                    break;
                case C:
                    if (e.isControlDown()) {
                        copySelectedComponent();
                    }
                    break;
                case V:
                    if (e.isControlDown()) {
                        pasteComponent();
                    }
                    break;
            }
        });
        // Rebuilds selection from the tree on every change, then sets each component's active flag
        // to whether it is selected and redraws. Null items and items without a value are skipped.
        tree.getSelectionModel().getSelectedItems().addListener((ListChangeListener<TreeItem<Component>>) c -> {
            selection.clear();
            for (TreeItem<Component> treeItem : tree.getSelectionModel().getSelectedItems()) {
                if (treeItem == null || treeItem.getValue() == null) {
                    continue;
                }
                selection.components.add(treeItem.getValue());
            }
            if (currentInterface != null) {
                currentInterface.getAllComponents().forEach(e -> {
                    e.active = selection.components.contains(e);
                });
            }
            ApplicationLog.log("Selected " + selection.toString().toLowerCase() + ".");
            renderCanvas();
        });
        // A newly selected component gets its properties shown; clearing the selection or
        // selecting the root only redraws, leaving the table as it was.
        tree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                renderCanvas();
                return;
            }
            Component component = newValue.getValue();
            if (component == null || newValue == rootItem) {
                renderCanvas();
                return;
            }
            populateProperties(component);
        });
        // Cells show the custom name stored in NameCache for this interface and component id,
        // falling back to the component's own text; empty cells get an empty string so reused
        // cells lose their old text.
        tree.setCellFactory(new Callback<TreeView<Component>, TreeCell<Component>>() {
            @Override
            public TreeCell<Component> call(TreeView<Component> param) {
                return new TreeCell<Component>() {
                    @Override
                    protected void updateItem(Component item, boolean empty) {
                        super.updateItem(item, empty);
                        String text = "";
                        if (!empty && item != null && currentInterface != null) {
                            text = NameCache.getComponentName(currentInterface.getId(), item.getId());
                            if (text == null) {
                                text = item.toString();
                            }
                        }
                        setText(text);
                    }
                };
            }
        });
        // Deletes the selected interface after confirmation. Without a manager its archive is
        // removed from the working index; with one it is dropped from the manager and the manager
        // is saved into index 0. Either way the index is packed, and the lists are updated only
        // when packing succeeds.
        deleteInterfaceMenuItem.setOnAction(e -> {
            InterfaceDefinition anInterface = interfaces.getSelectionModel().getSelectedItem();
            if (anInterface == null) {
                return;
            }
            int id = anInterface.getId();
            if (!InterfaceTools.showConfirm(
                    Alert.AlertType.WARNING,
                    "Confirm deletion",
                    "You're about to delete " + anInterface.toString().toLowerCase() + ".",
                    "Are you sure you want to continue? This can't be undone.")) {
                return;
            }
            boolean successful;
            if (interfaceGroup == null) {
                cache.getIndex(ArchiveIds.workingIndex).removeArchive(id);
                successful = cache.getIndex(ArchiveIds.workingIndex).pack();
            } else {
                interfaceGroup.interfaces.remove(anInterface);
                interfaceGroup.save(cache);
                successful = cache.getIndex(0).pack();
            }
            ApplicationLog.log("Deleted " + anInterface.toString().toLowerCase() + " "
                    + (successful ? "successfully" : "incorrectly") + ".");
            if (successful) {
                interfaces.getItems().remove(anInterface);
                interfaceList.remove(anInterface);
                InterfaceTools.showInformation("Success", "Interface deleted.", "Interface " + id + " has been deleted.");
                return;
            }
            InterfaceTools.showInformation("Failed", "Failed to delete interface.", "Could not delete interface " + id + ".");
        });
        // Duplicates the selected interface after confirmation. Without a manager the copy becomes
        // a new archive in the working index; with one the manager makes the copy and is saved.
        // The new interface joins the lists only if packing succeeds.
        duplicateInterfaceMenuItem.setOnAction(e -> {
            InterfaceDefinition anInterface = interfaces.getSelectionModel().getSelectedItem();
            if (anInterface == null) {
                return;
            }
            int id = anInterface.getId();
            if (!InterfaceTools.showConfirm(
                    Alert.AlertType.WARNING,
                    "Confirm duplication",
                    "You're about to duplicate " + anInterface.toString().toLowerCase() + ".",
                    "Are you sure you want to continue?")) {
                return;
            }
            ArchiveIndex index;
            InterfaceDefinition duplicated;
            if (interfaceGroup == null) {
                index = cache.getIndex(ArchiveIds.workingIndex);
                Archive archive = index.getArchive(id, false);
                // The copy gets one past the id of the last archive in the index as its archive id.
                int nextId = index.getLastArchive().getId() + 1;
                ArchiveFile[] files = archive.copy().files;
                Archive duplicatedGroup = index.getOrCreateArchive(nextId, archive.nameHash);
                duplicatedGroup.putFiles(files);
                duplicatedGroup.setLoaded(true);
                InterfaceDefinition duplicatedInterface = new InterfaceDefinition(duplicatedGroup.getId());
                duplicatedInterface.load(cache);
                // Re-encode every copied component into the new archive.
                for (Component component : duplicatedInterface.getAllComponents()) {
                    ComponentDefinition definition = component.definition;
                    definition.setInterfaceId(duplicatedGroup.getId());
                    duplicatedGroup.putFileData(component.getId(), definition.encode(), -1);
                }
                // An unloaded definition is listed; it is loaded from the cache when it is picked
                // in the list.
                duplicated = new InterfaceDefinition(duplicatedGroup.getId());
            } else {
                index = cache.getIndex(0);
                duplicated = interfaceGroup.duplicate(anInterface);
                interfaceGroup.save(cache);
                // Saving wrote every interface and gave the copy its children, so each counts as
                // unedited from here, as after the save menu item.
                interfaceGroup.flushAll();
            }
            // Packing writes the changed index; its result decides between the error and the
            // success message.
            boolean successful = index.pack();
            ApplicationLog.log("Duplicated " + anInterface.toString().toLowerCase() + " "
                    + (successful ? "successfully" : "incorrectly") + ". New id is " + duplicated.getId() + ".");
            if (!successful) {
                InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to duplicate interface.", "Could not duplicate interface " + id + ".");
                return;
            }
            InterfaceTools.showAlert(Alert.AlertType.INFORMATION, "Interface duplicated", "Interface successfully duplicated.",
                    "Interface " + id + " has been duplicated with success."
                            + " The id of your new interface is " + duplicated.getId() + ".");
            interfaces.getItems().add(duplicated);
            interfaceList.add(duplicated);
        });
        // Asks for a folder and writes the open interface's sprite images into it.
        dumpMenuItem.setOnAction(e -> {
            if (currentInterface == null) {
                return;
            }
            DirectoryChooser fileChooser = new DirectoryChooser();
            File selDir = fileChooser.showDialog(Main.stage);
            if (selDir == null) {
                return;
            }
            dumpSprites(selDir);
        });
        // Loading runs in the background; the chosen folder is also recorded as a recent path once
        // the cache opens.
        openMenuItem.setOnAction(e -> {
            DirectoryChooser fileChooser = new DirectoryChooser();
            File selDir = fileChooser.showDialog(Main.stage);
            if (selDir != null) {
                loadCache(selDir.getAbsolutePath());
            }
        });
        // Creates an empty interface. The suggested id is one past the last id and can be changed
        // in the dialog, where -1 means cancelled; with a 317 cache the manager provides the
        // interface for that id and is saved, otherwise an empty archive with name hash -1 is
        // created in the working index.
        newMenuItem.setOnAction(e -> {
            int newId;
            if (cache.is317()) {
                newId = interfaceGroup.getLastId() + 1;
            } else {
                newId = cache.getIndex(ArchiveIds.workingIndex).getLastArchive().getId() + 1;
            }
            newId = InterfaceTools.chooseInterfaceId(newId);
            if (newId == -1) {
                return;
            }
            InterfaceDefinition anInterface;
            ArchiveIndex index;
            if (cache.is317()) {
                index = cache.getIndex(0);
                anInterface = interfaceGroup.getInterface(newId);
                interfaceGroup.save(cache);
            } else {
                index = cache.getIndex(ArchiveIds.workingIndex);
                index.getOrCreateArchive(newId, -1);
                anInterface = new InterfaceDefinition(newId);
            }
            boolean successful = index.pack();
            ApplicationLog.log("Creating new " + anInterface.toString().toLowerCase() +
                    ". Packed " + (successful ? "successfully" : "incorrectly") + ".");
            if (successful) {
                interfaces.getItems().add(anInterface);
                interfaceList.add(anInterface);
                InterfaceTools.showInformation("Success", "New interface added.", "A new interface has been added with id=" + anInterface.getId() + ".");
            } else {
                InterfaceTools.showInformation("Failed", "Failed to add interface.", "Could not add a new interface with id=" + anInterface.getId() + ".");
            }
        });
        // Writes the open interface. Without a manager the archive's files are cleared and each
        // component is encoded into the file with its own id, so removed components leave the
        // archive; with one the whole manager is saved and flushed, as after duplication. The
        // index is then packed.
        saveMenuItem.setOnAction(e -> {
            if (cache == null || currentInterface == null) {
                return;
            }
            ArchiveIndex index;
            if (interfaceGroup == null) {
                index = cache.getIndex(ArchiveIds.workingIndex);
                Archive archive = cache.getIndex(ArchiveIds.workingIndex).getArchive(currentInterface.getId(), false);
                archive.clearFiles();
                for (Component component : currentInterface.getAllComponents()) {
                    ComponentDefinition definition = component.definition;
                    archive.putFileData(component.getId(), definition.encode(), -1);
                }
            } else {
                index = cache.getIndex(0);
                interfaceGroup.save(cache);
                interfaceGroup.flushAll();
            }
            boolean successful = index.pack();
            ApplicationLog.log("Saving " + currentInterface.toString().toLowerCase() +
                    ", packed " + (successful ? "successfully" : "incorrectly") + ".");
            if (successful) {
                InterfaceTools.showInformation(
                        "Packed",
                        currentInterface.toString() + " packed.",
                        "Your interface has been packed with success."
                );
                return;
            }
            InterfaceTools.showInformation(
                    "Failed",
                    "Failed to pack " + currentInterface.toString() + ".",
                    "Could not pack " + currentInterface.toString() + ". Please check the error log."
            );
        });
        // Opens the copy-interfaces window as a modal child of the main stage; the
        // SpritePickerWindow instance serves only to reach getClass().getResource, and the
        // absolute paths resolve from the classpath root.
        copyInterfacesMenuItem.setOnAction(e -> {
            SpritePickerWindow window = new SpritePickerWindow();
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader(window.getClass().getResource("/fxml/copy_interfaces.fxml"));
                Parent root = loader.load();
                CopyInterfaceController controller = loader.getController();
                stage.setTitle("Copy interfaces");
                stage.setScene(new Scene(root));
                stage.initModality(Modality.WINDOW_MODAL);
                stage.getIcons().add(new Image(window.getClass().getResource("/images/favicon.png").toString()));
                stage.initOwner(Main.stage);
                stage.setResizable(false);
                stage.show();
                // The window's button text is set after the FXML has been loaded and the window
                // shown.
                controller.copyButton.setText("Copy");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
        spriteEditorMenuItem.setOnAction(e -> new SpriteEditorLauncher());
        // Imports an .rsi file as a new interface: an id is proposed and confirmed as for a new
        // interface, then the import window receives the file and id, and its importInterface runs
        // after the window is shown. Errors while finding the id are shown in a dialog; errors
        // opening the window are only printed.
        importMenuItem.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("RSI (interface file)", "*.rsi"));
            File selFile = fileChooser.showOpenDialog(Main.stage);
            if (selFile == null) {
                return;
            }
            try {
                int nextId;
                if (cache.is317()) {
                    nextId = interfaceGroup.getLastId() + 1;
                } else {
                    nextId = cache.getIndex(ArchiveIds.workingIndex).getLastArchive().getId() + 1;
                }
                nextId = InterfaceTools.chooseInterfaceId(nextId);
                if (nextId == -1) {
                    return;
                }
                IndexedFile indexedFile = new IndexedFile(selFile, nextId);
                try {
                    Stage stage = new Stage();
                    FXMLLoader loader = new FXMLLoader(indexedFile.getClass().getResource("/fxml/import_interface.fxml"));
                    Parent root = loader.load();
                    ImportInterfaceController controller = loader.getController();
                    controller.importFile = indexedFile.file;
                    controller.interfaceId = indexedFile.id;
                    stage.setTitle("Importing interface " + indexedFile.id);
                    stage.setScene(new Scene(root));
                    stage.initModality(Modality.WINDOW_MODAL);
                    stage.initOwner(Main.stage);
                    stage.getIcons().add(new Image(indexedFile.getClass().getResource("/images/favicon.png").toString()));
                    stage.setResizable(false);
                    stage.show();
                    controller.importInterface();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e1) {
                InterfaceTools.showException(e1);
            }
        });
        // Exports the open interface to an .rsi file, then reads the file back with
        // tryLoadInterface and reports an error if that check fails.
        exportMenuItem.setOnAction(e -> {
            if (currentInterface == null) {
                return;
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialFileName("interface_" + currentInterface.getId() + ".rsi");
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("RSI (interface file)", "*.rsi"));
            File selFile = fileChooser.showSaveDialog(Main.stage);
            if (selFile == null) {
                return;
            }
            try {
                InterfaceTools.saveInterface(cache, currentInterface, selFile);
                if (InterfaceTools.tryLoadInterface(cache, selFile)) {
                    InterfaceTools.showInformation("Success", "Interface exported", "The interface has been exported.");
                } else {
                    InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "An unknown error occurred", "Failed to validate the export. Your file may be corrupt.");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                InterfaceTools.showException(e1);
            }
        });
        // Sets which cache index RS2 interfaces are read from and written to; later code that uses
        // ArchiveIds.workingIndex picks it up, and interfaces already listed stay as they are.
        rs2InterfaceIndex.setOnAction(e -> {
            String input = null;
            int index = ArchiveIds.workingIndex;
            // Cancelling leaves the index as it is; text that is not a whole number asks again.
            while (input == null) {
                input = InterfaceTools.showTextInput("Enter index", "Set RS2 interface working index", "Index:", "3");
                if (input == null) {
                    return;
                }
                try {
                    index = Integer.parseInt(input);
                } catch (NumberFormatException e1) {
                    input = null;
                }
            }
            // Reached only with a parsed number, since cancelling returns earlier.
            ArchiveIds.workingIndex = index;
            InterfaceTools.showInformation("Success", "RS2 interface index has been updated",
                    "Currently working in index " + ArchiveIds.workingIndex + " for interfaces.");
        });
        // Opens the about window, modal to the main stage.
        aboutMenuItem.setOnAction(e -> {
            WindowLauncher launcher = new WindowLauncher();
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader(launcher.getClass().getResource("/fxml/about.fxml"));
                Parent root = loader.load();
                stage.setTitle("About");
                stage.setScene(new Scene(root));
                stage.initModality(Modality.WINDOW_MODAL);
                stage.initOwner(Main.stage);
                stage.getIcons().add(new Image(launcher.getClass().getResource("/images/favicon.png").toString()));
                stage.setResizable(false);
                stage.show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
        // These user-data values let the render-mode listener and the resize listener read the
        // size from the selected toggle.
        tabScreenMenuItem.setUserData(InterfaceSize.TAB);
        fixedScreenMenuItem.setUserData(InterfaceSize.FIXED);
        fullScreenMenuItem.setUserData(InterfaceSize.FULL);
        // Switches the render size. The three size style classes are removed before the chosen one
        // is added, so canvasPane carries only the chosen one; canvasSize takes the enum's fixed
        // size, or the canvas size in FULL mode, and the renderer is resized before redrawing, so
        // renderer must already exist here.
        renderModeGroup.selectedToggleProperty().addListener((obv, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            canvasPane.getStyleClass().remove(InterfaceSize.TAB.name().toLowerCase());
            canvasPane.getStyleClass().remove(InterfaceSize.FIXED.name().toLowerCase());
            canvasPane.getStyleClass().remove(InterfaceSize.FULL.name().toLowerCase());
            final InterfaceSize renderMode = (InterfaceSize) newValue.getUserData();
            if (renderMode == InterfaceSize.FULL) {
                canvasSize = new Dimension2D(canvas.getWidth(), canvas.getHeight());
            } else {
                canvasSize = new Dimension2D(renderMode.width, renderMode.height);
            }
            canvasPane.getStyleClass().add(renderMode.name().toLowerCase());
            ApplicationLog.log("Switching to render mode: " + renderMode.name().toLowerCase() + ".");
            renderer.resize((int) canvasSize.getWidth(), (int) canvasSize.getHeight());
            renderCanvas();
        });
        // The new value is a boxed Boolean; it is copied into the static flag.
        ignoreMissingParentComponents.selectedProperty().addListener((obv, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            ignoreMissingParents = newValue;
        });
        gridMenuItem.setUserData(0);
        blackMenuItem.setUserData(1);
        // The toggle's user data, 0 or 1 from above, becomes BackgroundSettings.mode and the
        // canvas is redrawn with it.
        backgroundGroup.selectedToggleProperty().addListener((obv, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            BackgroundSettings.mode = (int) newValue.getUserData();
            ApplicationLog.log("Switching to background mode " + BackgroundSettings.mode + ".");
            renderCanvas();
        });
        // Prepares the tree's context menu for the selected item, or suppresses it when nothing is
        // selected or no interface is open. Renaming and copying need a single non-root selection;
        // removal is refused for the root and the 317 base container.
        tree.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, ev -> {
            TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
            if (treeItem == null || currentInterface == null) {
                ev.consume();
                return;
            }
            boolean isRoot = treeItem == rootItem;
            Component component = treeItem.getValue();
            customNameMenuItem.setDisable(isRoot || selection.size() != 1);
            copyMenuItem.setDisable(isRoot || selection.size() != 1);
            if (isRoot) {
                pasteMenuItem.setDisable(clipboard == null);
            } else {
                // Pasting onto a component needs a container (type 0), something copied, and a
                // target whose definition id differs from the copied one, so a component can't be
                // pasted into itself; the root accepts any copy.
                pasteMenuItem.setDisable(component.definition.type != 0 || clipboard == null || component.definition.id == clipboard.definition.id);
            }
            // Events need a single non-root component that is active, except at revision 414,
            // where inactive components qualify too; F-keys also exclude 317 and OSRS caches. The
            // label reads Scripts exactly where the handler below opens the script window instead
            // of the event editor.
            eventsContextMenuItem.setDisable(isRoot || (!component.definition.active && cache.getRevision() != 414) || selection.size() != 1);
            keysContextMenuItem.setDisable(isRoot || cache.is317() || cache.isOsrs() || !component.definition.active || selection.size() != 1);
            ((Label) eventsContextMenuItem.getContent()).setText(cache.is317() || cache.getRevision() == 414 ? "Scripts" : "Events");
            removeContextMenuItem.setDisable(isRoot || isBaseContainer(treeItem));
        });
        // Stores a display name for the selected component in NameCache, keyed by interface and
        // component id; the dialog starts from the component's own text, and a cancelled or empty
        // answer changes nothing. tree.refresh redraws the cells with the new name.
        customNameMenuItem.setOnAction(e -> {
            TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
            if (treeItem == null || treeItem == rootItem || currentInterface == null) {
                return;
            }
            String input = InterfaceTools.showTextInput(
                    "Enter custom name",
                    "Enter a custom component name.",
                    "Name:",
                    treeItem.getValue().toString()
            );
            if (input == null || input.isEmpty()) {
                return;
            }
            NameCache.addComponentName(currentInterface.getId(), treeItem.getValue().getId(), input);
            tree.refresh();
        });
        copyMenuItem.setOnAction(e -> copySelectedComponent());
        pasteMenuItem.setOnAction(e -> pasteComponent());
        // For 317 caches and revision 414 the selected definition goes to a WindowLauncher; other
        // caches open the event editor with the first event preselected.
        eventsContextMenuItem.setOnAction(e -> {
            TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
            if (treeItem == null) {
                return;
            }
            if (cache.is317() || cache.getRevision() == 414) {
                new WindowLauncher(treeItem.getValue().definition);
                return;
            }
            ComponentRef ref = new ComponentRef(treeItem.getValue());
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader(ref.getClass().getResource("/fxml/component_event_editor.fxml"));
                Parent root = loader.load();
                ComponentEventsController controller = loader.getController();
                controller.component = ref.component;
                controller.eventList.getSelectionModel().select(0);
                stage.setTitle("Event editor - " + ref.component);
                stage.setScene(new Scene(root));
                stage.initModality(Modality.WINDOW_MODAL);
                stage.getIcons().add(new Image(ref.getClass().getResource("/images/favicon.png").toString()));
                stage.initOwner(Main.stage);
                stage.setResizable(false);
                stage.show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
        // Opens the F-key window for the selected component.
        keysContextMenuItem.setOnAction(e -> {
            TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
            if (treeItem == null) {
                return;
            }
            new FKeysWindow(treeItem.getValue());
        });
        // Removes the selected components and redraws.
        removeContextMenuItem.setOnAction(e -> {
            removeSelectedComponents();
            renderCanvas();
        });
        // Appends a new component. Without a manager its id is the interface id in the upper 16
        // bits plus the next free index, for example interface 548 with last component id 20 gives
        // (548 << 16) + 21 = 35913749, and it goes to the top level. With a manager it takes the
        // manager's next id and becomes a child of the first top-level component, the base
        // container.
        addComponentButton.setOnAction(e -> {
            if (currentInterface == null) {
                return;
            }
            ComponentDefinition definition;
            if (interfaceGroup == null) {
                final int nextIndex = currentInterface.roots.size() == 0 ? 0 : currentInterface.getLast().getId() + 1;
                definition = new ComponentDefinition((currentInterface.getId() << 16) + nextIndex);
                // With the componentDecoder loader the new definition starts active.
                if (cache.definitionLoader == DefinitionCache.componentDecoder) {
                    definition.active = true;
                }
            } else {
                definition = new ComponentDefinition(interfaceGroup.getLastId() + 1);
                definition.parentId = rootItem.getChildren().get(0).getValue().definition.id;
            }
            Component newComponent = new Component(definition);
            if (cache.is317()) {
                currentInterface.roots.get(0).children.add(newComponent);
            } else {
                currentInterface.roots.add(newComponent);
            }
            if (cache.is317()) {
                rootItem.getChildren().get(0).getChildren().add(new TreeItem(newComponent));
            } else {
                rootItem.getChildren().add(new TreeItem(newComponent));
            }
            ApplicationLog.log("Adding new " + newComponent.toString().toLowerCase() + ".");
            renderCanvas();
            // Adding can bring the count to two, which enables ordering.
            orderButton.setDisable(currentInterface.getAllComponents().size() > 1 ? false : true);
        });
        // The tooltip explaining why the item is disabled is attached only while the item is
        // disabled, checked each time the mouse enters it.
        eventsContextMenuItem.getContent().setOnMouseEntered(
                e -> {
                    if (eventsContextMenuItem.isDisable()) {
                        Tooltip.install(eventsContextMenuItem.getContent(), eventsTooltip);
                    } else {
                        Tooltip.uninstall(eventsContextMenuItem.getContent(), eventsTooltip);
                    }
                }
        );
        // Same tooltip handling for the remove item.
        removeContextMenuItem.getContent().setOnMouseEntered(
                e -> {
                    if (removeContextMenuItem.isDisable()) {
                        Tooltip.install(removeContextMenuItem.getContent(), removeTooltip);
                    } else {
                        Tooltip.uninstall(removeContextMenuItem.getContent(), removeTooltip);
                    }
                }
        );
        // A press on the canvas picks the deepest visible component under the mouse and selects
        // its tree item. Without Ctrl the selection is cleared first; with Ctrl it is kept and the
        // picked component is added. The canvas takes focus so arrow keys reach its key handler,
        // and the press position becomes the drag starting point. A press on empty canvas clears
        // the property rows.
        canvas.setOnMousePressed(e -> {
            if (currentInterface == null) {
                return;
            }
            if (!e.isControlDown()) {
                selection.clear();
                tree.getSelectionModel().clearSelection();
            }
            canvas.requestFocus();
            Component pickedComponent = pickComponent(e);
            if (pickedComponent == null) {
                propertyRoot.getChildren().clear();
                return;
            }
            dragState.offsetX = (int) e.getX();
            dragState.offsetY = (int) e.getY();
            tree.getSelectionModel().select(findTreeItem(pickedComponent.getId()));
        });
        // Moves every selected component by the mouse movement since the last event; for example a
        // previous position of (100, 50) and a new one of (104, 47) move each by +4 and -3.
        // Nothing moves while dragging is disabled in the menu.
        canvas.setOnMouseDragged(e -> {
            e.consume();
            if (selection.isEmpty() || disableDraggingMenuItem.isSelected()) {
                return;
            }
            final int mouseX = (int) e.getX();
            final int mouseY = (int) e.getY();
            final int xDiff = mouseX - dragState.offsetX;
            final int yDiff = mouseY - dragState.offsetY;
            dragState.offsetX = mouseX;
            dragState.offsetY = mouseY;
            for (Component component : selection) {
                ComponentDefinition definition = component.definition;
                definition.originalX += xDiff;
                definition.originalY += yDiff;
                // In 317 caches a child's position is also stored in its parent's childX and
                // childY at the slot whose children entry holds the child's id, so that copy is
                // updated too.
                if (cache.is317()) {
                    Component superComponent = currentInterface.getComponent(component.definition.parentId & 0xFFFF);
                    if (superComponent == null) {
                        return;
                    }
                    int[] children = superComponent.definition.children;
                    if (children == null) {
                        continue;
                    }
                    for (int i = 0; i < superComponent.definition.children.length; i++) {
                        if (children[i] == component.getId()) {
                            superComponent.definition.childX[i] = definition.originalX;
                            superComponent.definition.childY[i] = definition.originalY;
                            break;
                        }
                    }
                }
            }
            ApplicationLog.log("Moving " + selection.toString().toLowerCase() + " with mouse.");
            updatePropertyTable();
            renderCanvas();
        });
        // Arrow keys nudge each selected component by one pixel, with y growing downward; any
        // other key is consumed without a redraw.
        canvas.setOnKeyPressed(e -> {
            e.consume();
            if (selection.isEmpty()) {
                return;
            }
            boolean shouldRender = false;
            for (Component component : selection) {
                ComponentDefinition definition = component.definition;
                switch (e.getCode()) {
                    case UP:
                        definition.originalY--;
                        shouldRender = true;
                        break;
                    case RIGHT:
                        definition.originalX++;
                        shouldRender = true;
                        break;
                    case DOWN:
                        definition.originalY++;
                        shouldRender = true;
                        break;
                    case LEFT:
                        definition.originalX--;
                        shouldRender = true;
                        break;
                }
            }
            if (shouldRender) {
                ApplicationLog.log("Moving " + selection.toString().toLowerCase() + " with arrow keys.");
                updatePropertyTable();
                renderCanvas();
            }
        });
        // The wheel scrolls the selected container, not the component under the mouse, and only
        // when it has a scroll height: wheel up lowers scrollY by 4, wheel down raises it by 4,
        // kept between 0 and scrollHeight - height.
        canvas.setOnScroll(e -> {
            TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
            if (treeItem == null) {
                return;
            }
            Component component = treeItem.getValue();
            ComponentDefinition definition = component.definition;
            if (definition.type != 0
                    || definition.scrollHeight == 0) {
                return;
            }
            final boolean up = e.getDeltaY() > 0.0D;
            final int maxY = definition.scrollHeight - definition.height;
            final int changeY = up ? 4 : -4;
            definition.scrollY -= changeY;
            // The children keep their stored positions: the drawing moves them by scrollY. For
            // example, with maxY 200, scrollY 198 and a downward step, scrollY becomes 202 and is
            // clamped to 200.
            if (definition.scrollY < 0) {
                definition.scrollY = 0;
            } else if (definition.scrollY > maxY) {
                definition.scrollY = maxY;
            }
            updatePropertyTable();
            renderCanvas();
        });
        scriptsManagerMenuItem.setOnAction(e -> new ScriptsEditorWindow());
        orderButton.setOnAction(e -> {
            if (currentInterface != null) {
                new WindowLauncher(currentInterface);
            }
        });
        canvasPane.setCenter(canvas);
        // Filters the interface list. Empty text restores the full list; otherwise an interface
        // stays when its id contains the text, for example "12" keeps 12, 120 and 312, or when one
        // of its components matches, with component ids counted only for GameInterface items. The
        // list is re-sorted by id after each change.
        searchInterfaces.textProperty().addListener((obv, oldValue, newValue) -> {
            if (newValue == null || newValue.isEmpty()) {
                interfaces.getItems().clear();
                interfaces.getItems().addAll(interfaceList);
                return;
            }
            for (InterfaceDefinition inter : interfaceList) {
                String idText = inter.getId() + "";
                // Each change of the text searches every component of every interface.
                List<Component> components = searchComponents(inter, newValue, false);
                if (!idText.contains(newValue)
                        && components.size() == 0) {
                    interfaces.getItems().remove(inter);
                } else {
                    if (!interfaces.getItems().contains(inter)) {
                        interfaces.getItems().add(inter);
                    }
                }
            }
            interfaces.getItems().sort(Comparator.comparingInt(InterfaceDefinition::getId));
        });
        // Replaces the tree with the matching components as top-level items, each with its
        // subtree; a match nested inside another match appears both on its own and under that
        // match. Empty text rebuilds the full tree.
        searchComponents.textProperty().addListener((obv, oldValue, newValue) -> {
            if (currentInterface == null) {
                return;
            }
            if (newValue == null || newValue.isEmpty()) {
                rebuildTree();
                return;
            }
            rootItem.getChildren().clear();
            List<Component> results = searchComponents(currentInterface, newValue, true);
            buildTreeItems(rootItem, results);
        });
        // The name cache is loaded before the recent menu is built, since that menu reads its
        // paths from it.
        NameCache.load();
        refreshRecentMenu();
    }

    /**
     * Copies by reference the first selected component; the selection must not be empty. The new
     * component is built when pasting.
     */
    private void copySelectedComponent() {
        clipboard = selection.components.get(0);
        ApplicationLog.log("Copying " + clipboard.toString().toLowerCase() + ".");
    }

    /**
     * Pastes a new component built from the clipboard as the last child of the selected item, or
     * at the top level when the root is selected, with parentId -1 there and the target's
     * definition id otherwise. The copy and its descendants get fresh ids before their tree items
     * are built, and the copy is placed in both the model and the tree.
     */
    private void pasteComponent() {
        if (clipboard == null) {
            return;
        }
        TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
        if (treeItem == null) {
            return;
        }
        Component parentComponent = treeItem.getValue();
        if (parentComponent == null) {
            return;
        }
        boolean isRoot = treeItem == rootItem;
        Component pastedComponent = new Component(clipboard);
        // The root is tested first so its placeholder component's definition is not read.
        pastedComponent.definition.parentId = isRoot ? -1 : parentComponent.definition.id;
        // This is the first free id that the pasted copy and its children are numbered
        // from: the manager's last id + 1 in 317 caches, otherwise one past the last component of
        // the current interface (0 when it is empty).
        final int shiftingFrom = interfaceGroup != null ?
                interfaceGroup.getLastId() + 1 :
                currentInterface.roots.size() == 0 ?
                        0 : currentInterface.getLast().getId() + 1;
        if (interfaceGroup != null) {
            // The manager path numbers with assignIds; the archive path uses assignInterfaceIds,
            // which also takes the interface id.
            pastedComponent.assignIds(shiftingFrom, false);
        } else {
            pastedComponent.assignInterfaceIds(currentInterface.getId(), shiftingFrom);
        }
        TreeItem<Component> newTreeItem = new TreeItem(pastedComponent);
        buildTreeItems(newTreeItem, pastedComponent.children);
        if (isRoot) {
            currentInterface.roots.add(pastedComponent);
            rootItem.getChildren().add(newTreeItem);
        } else {
            parentComponent.children.add(pastedComponent);
            treeItem.getChildren().add(newTreeItem);
        }
        // The pasted copy alone is selected, so a Delete right after removes only the copy.
        tree.getSelectionModel().clearSelection();
        tree.getSelectionModel().select(findTreeItem(pastedComponent.getId()));
        // Scrolls so the selected copy is visible.
        tree.scrollTo(tree.getSelectionModel().getSelectedIndex());
        ApplicationLog.log("Pasted " + pastedComponent.toString().toLowerCase()
                + " into " + (isRoot ? "root" : parentComponent.toString().toLowerCase()) + ".");
        renderCanvas();
    }

    /**
     * Returns the components of an interface, in getAllComponents order, whose text fields, sprite
     * names, tooltips or config actions contain the search text; the component id is searched only
     * when withRS2Id is true or the interface is a GameInterface.
     */
    private static List<Component> searchComponents(
            InterfaceDefinition inter,
            String text,
            boolean withRS2Id
    ) {
        List<Component> components = new LinkedList<>();
        for (Component component : inter.getAllComponents()) {
            ComponentDefinition definition = component.definition;
            // Slot 0 is kept for the id text and stays null, and so skipped, unless ids are
            // searched.
            String[] texts = new String[]{
                    null,
                    definition.text,
                    definition.applyText,
                    definition.secondaryText,
                    definition.spriteIdName,
                    definition.secondarySpriteIdName,
                    definition.targetVerb,
                    definition.tooltip,
                    definition.extraText,
                    definition.writtenTooltip,
                    definition.targetName,
            };
            if (withRS2Id || inter instanceof GameInterface) {
                texts[0] = component.getId() + "";
            }
            if (definition.configActions != null) {
                String[] configActions = definition.configActions;
                // The config actions are appended after the fixed fields so one loop checks all of
                // them.
                String[] combined = Arrays.copyOf(texts, texts.length + configActions.length);
                System.arraycopy(configActions, 0, combined, texts.length, configActions.length);
                texts = combined;
            }
            for (String s : texts) {
                if (s == null || s.isEmpty()) {
                    continue;
                }
                // Matching is a case-insensitive substring test. A component matching in several
                // fields is added once, at its first matching field.
                if (s.toLowerCase().contains(text.toLowerCase())) {
                    components.add(component);
                    break;
                }
            }
        }
        return components;
    }

    /**
     * Rebuilds the Open Recent menu from NameCache, one item per stored path, each loading that
     * cache.
     */
    public final void refreshRecentMenu() {
        openRecentMenu.getItems().clear();
        for (String path : NameCache.getRecentPaths()) {
            MenuItem item = new MenuItem(path);
            item.setOnAction(e -> loadCache(path));
            openRecentMenu.getItems().add(item);
        }
    }

    /**
     * Moves the selected tree item's component (not an argument) from parent from to parent to,
     * where -1 means the top level and other values are full parent ids whose low 16 bits find the
     * component in the open interface. The target list is re-sorted by id, and the tree is rebuilt
     * with the moved component reselected. A component must be selected.
     */
    public final void moveComponent(int from, int to) {
        TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
        Component component = treeItem.getValue();
        ApplicationLog.log("Moving " + component.toString().toLowerCase()
                + " from " + (from & 0xFFFF) + " to " + (to & 0xFFFF) + " .");
        if (from == -1) {
            currentInterface.roots.remove(component);
        } else {
            Component superComponent = currentInterface.getComponent(from & 0xFFFF);
            superComponent.children.remove(component);
        }
        if (to == -1) {
            component.definition.parentId = -1;
            currentInterface.roots.add(component);
            currentInterface.roots.sort(Comparator.comparingInt(Component::getId));
        } else {
            // For example to = (548 << 16) | 3 finds component 3, while parentId below keeps the
            // full value.
            Component superComponent = currentInterface.getComponent(to & 0xFFFF);
            superComponent.children.add(component);
            superComponent.children.sort(Comparator.comparingInt(Component::getId));
            component.definition.parentId = to;
        }
        rebuildTree();
        tree.getSelectionModel().select(findTreeItem(component.getId()));
        tree.scrollTo(tree.getSelectionModel().getSelectedIndex());
    }

    /**
     * Rebuilds the whole tree from currentInterface.roots, which must not be null; the new items
     * start collapsed.
     */
    public final void rebuildTree() {
        rootItem.getChildren().clear();
        buildTreeItems(rootItem, currentInterface.roots);
    }

    /**
     * Adds one tree item per component, depth first and in list order, under root.
     */
    public static void buildTreeItems(TreeItem<Component> root, List<Component> list) {
        for (Component component : list) {
            TreeItem<Component> treeItem = new TreeItem(component);
            root.getChildren().add(treeItem);
            if (component.children.size() > 0) {
                buildTreeItems(treeItem, component.children);
            }
        }
    }

    /**
     * Searches the items now in the tree, depth first from the top level; returns null when the id
     * isn't there, for example when the component search hides it.
     */
    private TreeItem<Component> findTreeItem(int id) {
        return findTreeItemIn(id, rootItem.getChildren());
    }

    private TreeItem<Component> findTreeItemIn(int id, List<TreeItem<Component>> list) {
        for (TreeItem<Component> treeItem : list) {
            if (treeItem.getValue().getId() == id) {
                return treeItem;
            }
            TreeItem<Component> found = findTreeItemIn(id, treeItem.getChildren());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth of the tree item with this id: 0 for a top-level item, one more per level, -1 when it
     * isn't in the tree.
     */
    private int getComponentDepth(int id) {
        return findComponentDepth(id, rootItem.getChildren(), 0);
    }

    private int findComponentDepth(int id, List<TreeItem<Component>> list, int currentDepth) {
        for (TreeItem<Component> treeItem : list) {
            if (treeItem.getValue().getId() == id) {
                return currentDepth;
            }
            int depth = findComponentDepth(id, treeItem.getChildren(), currentDepth + 1);
            if (depth != -1) {
                return depth;
            }
        }
        return -1;
    }

    // Returns the deepest visible component under the mouse, or null if there is none.
    private Component pickComponent(MouseEvent event) {
        // A component is a candidate when it and its direct parent are not hidden, the mouse lies
        // inside its box (edges included), and it isn't a container while container selection is
        // locked. Candidates are sorted by tree depth and the last is returned; the sort is
        // stable, so among equal depths the later one in getAllComponents order wins. For example
        // a container at depth 0 and a sprite inside it at depth 1, both under the mouse, give the
        // sprite.
        if (currentInterface == null) {
            return null;
        }
        int mouseX = (int) event.getX();
        int mouseY = (int) event.getY();
        List<Component> candidates = new ArrayList<>();
        for (Component component : currentInterface.getAllComponents()) {
            ComponentDefinition definition = component.definition;
            Component parent = currentInterface.getComponent(definition.parentId & 0xFFFF);
            // && binds tighter than ||, so each line is one separate reason to skip.
            if (parent != null && parent.definition.hidden || definition.hidden
                    || lockContainerSelection.isSelected() && component.definition.type == 0
                    || (mouseX < definition.absoluteX || mouseX > definition.absoluteX + definition.width
                    || mouseY < definition.absoluteY || mouseY > definition.absoluteY + definition.height)) {
                continue;
            }
            candidates.add(component);
        }
        // Each comparison walks the tree twice; components missing from the tree get depth -1 and
        // sort first.
        candidates.sort((first, second) -> Integer.compare(getComponentDepth(first.getId()),
                getComponentDepth(second.getId())));
        int last = candidates.size() - 1;
        return last == -1 ? null : candidates.get(last);
    }

    /**
     * Removes every selected component that is still in the tree, except the 317 base container,
     * from both the model and the tree.
     */
    private void removeSelectedComponents() {
        if (currentInterface == null) {
            return;
        }
        ApplicationLog.log("Removing " + selection + ".");
        // A copy is walked, because removing a tree item rebuilds the selection.
        for (Component component : new ArrayList<>(selection.components)) {
            // Components no longer in the tree are skipped. Removal goes through the tree parent,
            // so top-level items leave currentInterface.roots and nested ones leave their
            // parent's children.
            TreeItem<Component> treeItem = findTreeItem(component.getId());
            if (treeItem == null || isBaseContainer(treeItem)) {
                continue;
            }
            TreeItem<Component> parent = treeItem.getParent();
            if (parent == rootItem) {
                currentInterface.roots.remove(component);
            } else {
                parent.getValue().children.remove(component);
            }
            parent.getChildren().remove(treeItem);
        }
        tree.getSelectionModel().select(-1);
    }

    /**
     * In 317 caches the first top-level item is the base container; the tree then needs at least
     * one top-level item.
     */
    private boolean isBaseContainer(TreeItem<Component> treeItem) {
        return cache.is317() && treeItem == rootItem.getChildren().get(0);
    }

    /**
     * Writes every row of the property table back into the selected component's definition fields
     * and redraws; a component must be selected.
     */
    private void applyPropertyEdit() {
        TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
        Component component = treeItem.getValue();
        ComponentDefinition definition = component.definition;
        ArrayConverter.applyTreeToFields(definition, propertyRoot);
        renderCanvas();
    }

    /**
     * Lays out the open interface at canvasSize between begin and end on the renderer's current
     * buffer; it does nothing without an open interface, and otherwise needs renderer and
     * canvasSize set.
     */
    public final void renderCanvas() {
        if (currentInterface == null) {
            return;
        }
        renderer.currentBuffer.begin();
        InterfaceTools.applyWindowSize(currentInterface, (int) canvasSize.getWidth(), (int) canvasSize.getHeight());
        renderer.currentBuffer.end();
    }

    /**
     * Refreshes the property rows after code changed the selected definition, as dragging and
     * scrolling do; a component must be selected.
     */
    public void updatePropertyTable() {
        TreeItem<Component> treeItem = tree.getSelectionModel().getSelectedItem();
        Component component = treeItem.getValue();
        populateProperties(component);
    }

    /**
     * Fills the property table with one row per non-static field of the component's definition,
     * read by reflection. Each row holds the field name, value and type, an editor from
     * SpriteGroup.createEditor given the callback below, an optional label, and any child rows
     * ArrayConverter adds. If reflection fails, the stack trace is printed and the rows built so
     * far stay.
     */
    private void populateProperties(Component component) {
        ComponentDefinition instance = component.definition;
        propertyRoot.getChildren().clear();
        try {
            Field fields[] = instance.getFields();
            for (Field field : fields) {
                if ((field.getModifiers() & Modifier.STATIC) != 0) {
                    continue;
                }
                // Private fields are opened for the read and closed again once the row is built.
                field.setAccessible(true);
                TreeItem<Pair<String, Object>> parent = new TreeItem<>(new Pair<>(field.getName(), field.get(instance)));
                parent.getValue().type = field.getType();
                // In 317 caches a sprite is named by its file in archive 4 of index 0 and a frame
                // index, stored as spriteIdName in the form "name,index"; changing the id or index
                // rebuilds that name, and a negative id or index clears it. Then, for a new sprite
                // id, the sprite's size becomes originalWidth and originalHeight.
                parent.getValue().editor = SpriteGroup.createEditor(component, parent.getValue(), field, () -> {
                    Pair<String, Object> pair = parent.getValue();
                    if (cache.is317()) {
                        Archive archive = cache.getIndex(0).getArchive(4, false);
                        switch (field.getName()) {
                            case "spriteId": {
                                int spriteId = (int) pair.value;
                                if (spriteId < 0 || instance.spriteIndex < 0) {
                                    instance.spriteIdName = null;
                                } else {
                                    ArchiveFile file = archive.getFile(spriteId);
                                    // For example sprite file 12 at index 3 gives the name
                                    // NameCache returns for file 12 followed by ",3".
                                    instance.spriteIdName = NameCache.getName(file.name, true, file.getId()) + "," + instance.spriteIndex;
                                    instance.spriteId = spriteId;
                                }
                                break;
                            }
                            case "spriteIndex": {
                                int spriteIndex = (int) pair.value;
                                if (instance.spriteId < 0 || spriteIndex < 0) {
                                    instance.spriteIdName = null;
                                } else {
                                    ArchiveFile file = archive.getFile(instance.spriteId);
                                    instance.spriteIdName = NameCache.getName(file.name, true, file.getId()) + "," + spriteIndex;
                                    instance.spriteIndex = spriteIndex;
                                }
                                break;
                            }
                            case "secondarySpriteId": {
                                int spriteId = (int) pair.value;
                                if (spriteId < 0 || instance.secondarySpriteIndex < 0) {
                                    instance.secondarySpriteIdName = null;
                                } else {
                                    ArchiveFile file = archive.getFile(spriteId);
                                    instance.secondarySpriteIdName = NameCache.getName(file.name, true, file.getId()) + "," + instance.secondarySpriteIndex;
                                    instance.secondarySpriteId = spriteId;
                                }
                                break;
                            }
                            case "secondarySpriteIndex": {
                                int spriteIndex = (int) pair.value;
                                if (instance.secondarySpriteId < 0 || spriteIndex < 0) {
                                    instance.secondarySpriteIdName = null;
                                } else {
                                    ArchiveFile file = archive.getFile(instance.secondarySpriteId);
                                    instance.secondarySpriteIdName = NameCache.getName(file.name, true, file.getId()) + "," + spriteIndex;
                                    instance.secondarySpriteIndex = spriteIndex;
                                }
                                break;
                            }
                        }
                        // The table still holds the old names, which applyPropertyEdit would write back.
                        updatePropertyValue("spriteIdName", instance.spriteIdName);
                        updatePropertyValue("secondarySpriteIdName", instance.secondarySpriteIdName);
                    }
                    ComponentDefinition definition = component.definition;
                    switch (field.getName()) {
                        case "spriteId":
                            try {
                                Sprite2 sprite;
                                if (cache.is317()) {
                                    String[] parts = definition.spriteIdName.split(",");
                                    // The name is split at the comma into the group name and the
                                    // frame number.
                                    sprite = cache.loadSpriteGroupByName(parts[0]).getSprite(Integer.parseInt(parts[1]));
                                } else {
                                    // Other caches load sprite group pair.value and take its first
                                    // frame.
                                    sprite = cache.loadSpriteGroup((Integer) pair.value).getSprite(0);
                                }
                                if (sprite == null) {
                                    break;
                                }
                                if (!cache.is317()) {
                                    definition.spriteId = (int) pair.value;
                                }
                                definition.originalWidth = sprite.getWidth();
                                definition.originalHeight = sprite.getHeight();
                                // The table rows are updated too, or applyPropertyEdit would write
                                // the old size back.
                                updatePropertyValue("originalWidth", definition.originalWidth);
                                updatePropertyValue("originalHeight", definition.originalHeight);
                            } catch (Exception e) {
                                // The size stays unchanged when the sprite can't be loaded.
                            }
                            break;
                    }
                    applyPropertyEdit();
                });
                // An EditorHint label replaces the field name in the table; the rules below then
                // override it for some fields.
                EditorHint properties = field.getAnnotation(EditorHint.class);
                if (properties != null && !properties.label().isEmpty()) {
                    parent.getValue().label = properties.label();
                }
                if (field.getName().equals("textColor") && (instance.type == 3 || instance.type == 5)) {
                    parent.getValue().label = "Background color";
                }
                if (cache.is317() && instance.type == 5) {
                    switch (field.getName()) {
                        case "spriteId":
                            parent.getValue().label = "Disabled sprite";
                            break;
                        case "spriteIndex":
                            parent.getValue().label = "Disabled sprite index";
                            break;
                        case "secondarySpriteId":
                            parent.getValue().label = "Enabled sprite";
                            break;
                        case "secondarySpriteIndex":
                            parent.getValue().label = "Enabled sprite index";
                            break;
                    }
                }
                // Committing the options array sets the matching permission bits: option i is bit
                // i + 1. With three options bits 1 to 3 are set (permission |= 14) and bits 4 to
                // 10 keep their value; with no array bits 1 to 10 are all cleared (mask 0x7FE).
                if (field.getName().equals("options")) {
                    parent.getValue().onCommit = () -> {
                        String[] array = (String[]) parent.getValue().value;
                        for (int index = 0; index < 10; index++) {
                            if (array != null && index >= array.length) {
                                break;
                            }
                            ComponentDefinition definition = component.definition;
                            boolean show = array != null;
                            ComponentSettings settings = definition.interfaceProperties;
                            if (index >= 0 && index <= 9) {
                                int exponent = index + 1;
                                // Clear the option's bit first, then set it when options are present.
                                settings.permission &= ~(1 << exponent);
                                if (show) {
                                    settings.permission |= (1 << exponent);
                                }
                            }
                        }
                        applyPropertyEdit();
                    };
                }
                ArrayConverter.populateTree(parent, parent.getValue().value);
                propertyRoot.getChildren().add(parent);
                field.setAccessible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the value of the top-level row with this name and copies it into the row's Spinner
     * or TextField editor so the shown text matches; the row must exist.
     */
    private void updatePropertyValue(String propertyName, Object newValue) {
        Pair<String, Object> pair = propertyRoot.getChildren()
                .stream()
                .map(TreeItem::getValue)
                .filter(it -> it != null && it.name.equals(propertyName))
                .findFirst().orElse(null);
        pair.setValue(newValue);
        Node node = pair.editor;
        if (node instanceof Spinner) {
            ((Spinner) node).getEditor().setText(newValue.toString());
        } else if (node instanceof TextField) {
            ((TextField) node).setText(newValue.toString());
        }
    }

    /**
     * Returns true when the open interface has no unsaved edits or the user agrees to lose them.
     * Without a manager each component file stored in the archive is compared with a fresh
     * encoding of its component, and a file whose component is gone counts as an edit; with a
     * manager the interface is compared with its snapshot, component by component in
     * getAllComponents order, and a change in count counts as an edit.
     */
    private boolean confirmDiscardChanges() {
        if (currentInterface == null) {
            return true;
        }
        boolean edited = false;
        if (interfaceGroup == null) {
            // The labelled block lets the missing-component case leave both the loop and the block
            // in one step.
            loop:
            {
                byte[] bytes = null;
                Archive archive = cache.getIndex(ArchiveIds.workingIndex).getArchive(currentInterface.getId(), false);
                for (ArchiveFile file : archive.files) {
                    Component component = currentInterface.getComponent(file.getId());
                    if (component == null) {
                        edited = true;
                        break loop;
                    }
                    ComponentDefinition definition = component.definition;
                    bytes = cache.definitionLoader.encode(cache, definition);
                    if (!Arrays.equals(file.data, bytes)) {
                        if (definition.type == 6) {
                            int difference = file.data.length - bytes.length;
                            // A size difference of exactly two bytes on this type is not counted as an edit.
                            if (difference == 2) {
                                continue;
                            }
                        }
                        edited = true;
                        break;
                    }
                }
            }
        } else {
            // The snapshot list is indexed like the manager's interface list.
            int snapshotIndex = interfaceGroup.interfaces.indexOf(currentInterface);
            List<Component> savedComponents = interfaceGroup.snapshots.get(snapshotIndex).getAllComponents();
            List<Component> currentComponents = currentInterface.getAllComponents();
            if (currentComponents.size() == savedComponents.size()) {
                Codec codec = cache.definitionLoader;
                for (int i = 0; i < savedComponents.size(); i++) {
                    // A 317 component's position and parent are stored in its parent's children,
                    // which are rebuilt from the tree only when saving, so they are compared too.
                    ComponentDefinition current = currentComponents.get(i).definition;
                    ComponentDefinition saved = savedComponents.get(i).definition;
                    if (current.originalX != saved.originalX || current.originalY != saved.originalY
                            || current.parentId != saved.parentId) {
                        edited = true;
                        break;
                    }
                    if (!Arrays.equals(codec.encode(cache, currentComponents.get(i).definition),
                            codec.encode(cache, savedComponents.get(i).definition))) {
                        edited = true;
                        break;
                    }
                }
            } else {
                edited = true;
            }
        }
        return !edited || InterfaceTools.showConfirm(
                Alert.AlertType.WARNING,
                "Warning",
                "Changes not saved",
                "The changes you've made to this interface have not been saved, are you sure you want to continue?"
        );
    }

    /**
     * Numbers the given items and their descendants depth first from nextId, mapping each old id
     * to its new one, and returns the next unused id. For example items A, with child A1, and B
     * from 10 give A 10, A1 11, B 12 and return 13.
     */
    public static int assignIds(List<TreeItem<Component>> children, Map<Integer, Integer> map, int nextId) {
        for (TreeItem<Component> treeItem : children) {
            map.put(treeItem.getValue().getId(), nextId++);
            nextId = assignIds(treeItem.getChildren(), map, nextId);
        }
        return nextId;
    }

    /**
     * Opens the cache at path. The cache is built and initialized with the renderer on a new
     * thread, with progress messages posted to the status label; the UI reset and the new
     * interface list are done in one runLater. Any exception is shown in a dialog on the JavaFX
     * thread.
     */
    private void loadCache(String path) {
        statusText.setText("Loading cache...");
        ProgressAdapter listener = new ProgressAdapter() {
            @Override
            public void showMessage(String message) {
                Platform.runLater(() -> statusText.setText(message));
            }
        };
        new Thread(() -> {
            try {
                DefinitionCache newCache = new DefinitionCache(path, CacheMode.UN_CACHED, listener);
                newCache.initialize(renderer);
                ApplicationLog.log("Loading cache " + path + ". 317=" + newCache.is317() + ", OSRS=" + newCache.isOsrs() + ", interface_rev=" + newCache.getRevision() + ".");
                // The path joins the recent list only after the cache opened; the Open Recent menu
                // is built from that list in initialize.
                NameCache.addRecentPath(path);
                Platform.runLater(() -> {
                    // The field is set on the UI thread together with the reset below, so the open
                    // interface never meets the new cache; a folder that can't be opened as a cache
                    // leaves the open cache in use.
                    cache = newCache;
                    statusText.setText("Preparing UI...");
                    // 317 caches hide the root, so the base container shows as the top item.
                    tree.setShowRoot(!cache.is317());
                    clipboard = null;
                    // The list is disabled while being refilled and enabled again at the end.
                    interfaces.setDisable(true);
                    currentInterface = null;
                    selection.clear();
                    // begin and end are called with no interface drawn between them, as
                    // currentInterface is now null.
                    renderer.currentBuffer.begin();
                    renderer.currentBuffer.end();
                    rootItem.getChildren().clear();
                    propertyRoot.getChildren().clear();
                    addComponentButton.setDisable(true);
                    orderButton.setDisable(true);
                    saveMenuItem.setDisable(true);
                    exportMenuItem.setDisable(true);
                    interfaceList.clear();
                    interfaces.getItems().clear();
                    if (cache.is317()) {
                        interfaceGroup = new InterfaceManager(cache);
                        interfaces.getItems().addAll(interfaceGroup.interfaces);
                    } else {
                        interfaceGroup = null;
                        // Without a manager every archive in the working index becomes an
                        // interface and is loaded here, on the JavaFX thread.
                        int ids[] = cache.getIndex(ArchiveIds.workingIndex).getArchiveIds();
                        for (int id : ids) {
                            InterfaceDefinition inter = new InterfaceDefinition(id);
                            statusText.setText("Loading " + inter.toString().toLowerCase());
                            inter.load(cache);
                            interfaces.getItems().add(inter);
                        }
                    }
                    // interfaceList copies the list view's items after either branch, so both hold
                    // the same interfaces before any search.
                    interfaceList.addAll(interfaces.getItems());
                    newMenuItem.setDisable(false);
                    copyInterfacesMenuItem.setDisable(false);
                    spriteEditorMenuItem.setDisable(false);
                    importMenuItem.setDisable(false);
                    statusText.setText("Ready");
                    interfaces.setDisable(false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> InterfaceTools.showException(e));
            }
        }).start();
    }

    /**
     * Writes the first frame of every sprite component's sprite into the folder, as
     * componentId_spriteId.png.
     */
    private void dumpSprites(File selDir) {
        // Only type 5 components with a sprite id are written, using the first frame of the sprite
        // group; a failed write shows the error and stops the loop. For example component 7 with
        // sprite 1012 becomes 7_1012.png.
        for (Component component : currentInterface.getAllComponents()) {
            ComponentDefinition definition = component.definition;
            if (definition.type != 5
                    || definition.spriteId == -1) {
                continue;
            }
            Sprite2 sprite2 = cache.loadSpriteGroup(definition.spriteId).getSprite(0);
            if (sprite2 == null) {
                continue;
            }
            int width = sprite2.getWidth();
            int height = sprite2.getHeight();
            // setRGB takes packed ARGB ints, copied row by row with a scan width equal to the
            // image width, and stores them in the image's ABGR byte layout.
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
            bufferedImage.setRGB(0, 0, width, height, sprite2.getPixels(), 0, width);
            bufferedImage.flush();
            try {
                File output = new File(selDir.getAbsolutePath() + "/" + component.getId() + "_" + definition.spriteId + ".png");
                ImageIO.write(bufferedImage, "PNG", output);
            } catch (IOException e1) {
                InterfaceTools.showException(e1);
                break;
            }
        }
        InterfaceTools.showInformation("Success", "Sprite exported",
                "All sprites of interface " + currentInterface.getId() + " have been exported.");
    }

    /**
     * Returns every container (type 0) of the open interface, at any depth.
     */
    public final Component[] getContainers() {
        // Needs an open interface; containers are listed in getAllComponents order.
        List<Component> components = new ArrayList<>();
        for (Component component : currentInterface.getAllComponents()) {
            if (component.definition.type == 0) {
                components.add(component);
            }
        }
        return components.toArray(new Component[0]);
    }

}
