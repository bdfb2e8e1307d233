/*
 * Lets the user choose interfaces from the open cache and copy them into another cache in a
 * directory they pick. initialize takes the shared cache from Main.controller, fills the left list
 * with interface ids and wires the three buttons. moveItems shuttles one selected id at a time
 * between the left and right lists. The copy button is enabled only while the right list has
 * items. copyTo opens the target cache and writes every right-list interface along one of two
 * paths chosen by is317, then packs, closes the target and reports the outcome.
 */
package etc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.DirectoryChooser;

import unnamed.Archive;
import unnamed.ArchiveIds;
import unnamed.ArchiveIndex;
import unnamed.Component;
import unnamed.DefinitionCache;
import unnamed.InterfaceDefinition;
import unnamed.InterfaceManager;
import unnamed.InterfaceTools;

public class CopyInterfaceController implements Initializable {

    @FXML
    private ListView<Integer> leftList, rightList;

    @FXML
    private Button addInterfaceButton, removeInterfaceButton;

    @FXML
    public Button copyButton;

    @FXML
    private CheckBox generateInterfaceIds;

    /**
     * The open cache, taken from the main controller in initialize; copyTo reads the source
     * interfaces from it.
     */
    private DefinitionCache repository;

    /**
     * Built once from the source cache; the 317 copy path takes finished definitions from it by
     * id.
     */
    private InterfaceManager interfaceManager;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        repository = Main.controller.cache;
        interfaceManager = new InterfaceManager(repository);
        // These listeners only ever enable the buttons. A button left enabled after its list loses
        // its selection does nothing, because moveItems returns when no item is selected.
        leftList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> addInterfaceButton.setDisable(false));
        rightList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> removeInterfaceButton.setDisable(false));
        // Both lists render an id such as 12 as "Interface 12". The text is cleared on empty cells
        // because cells are reused while scrolling.
        leftList.setCellFactory(listView -> {
            return new ListCell<Integer>() {
                @Override
                protected final void updateItem(Integer integer, boolean empty) {
                    super.updateItem(integer, empty);
                    if (empty || integer == null) {
                        setText(null);
                    } else {
                        setText("Interface ".concat(String.valueOf(integer)));
                    }
                }
            };
        });
        rightList.setCellFactory(listView -> {
            return new ListCell<Integer>() {
                @Override
                protected final void updateItem(Integer integer, boolean empty) {
                    super.updateItem(integer, empty);
                    if (empty || integer == null) {
                        setText(null);
                    } else {
                        setText("Interface ".concat(String.valueOf(integer)));
                    }
                }
            };
        });
        // For 317 caches the ids come from the definitions the manager has loaded; otherwise each
        // archive id of the working index is listed as one interface.
        if (repository.is317()) {
            for (InterfaceDefinition inter : interfaceManager.interfaces) {
                leftList.getItems().add(inter.getId());
            }
        } else {
            ArchiveIndex index = repository.getIndex(ArchiveIds.workingIndex);
            for (int id : index.getArchiveIds()) {
                leftList.getItems().add(id);
            }
        }
        addInterfaceButton.setOnAction($ -> {
            moveItems(leftList, rightList);
        });
        removeInterfaceButton.setOnAction($ -> {
            moveItems(rightList, leftList);
        });
        copyButton.setOnAction($ -> {
            // showDialog returns null when the chooser is cancelled, and then nothing is copied.
            File directory = new DirectoryChooser().showDialog(Main.stage);
            if (directory != null) {
                copyTo(directory);
            }
        });
    }

    /**
     * Copies the interfaces of the right list into the cache in the directory, which must be of the
     * same kind (317 or not), with new ids when the box is ticked.
     */
    void copyTo(File directory) {
        // Appends a trailing "/" unless one is already present, so a directory named cache becomes
        // ".../cache/" before DefinitionCache opens it.
        String path = directory.getAbsolutePath() + (directory.getAbsolutePath().endsWith("/") ? "" : "/");
        try {
            DefinitionCache otherRepository = new DefinitionCache(path);
            // both caches must be of the same kind (317 or not)
            if (otherRepository.is317() && !repository.is317() || repository.is317() && !otherRepository.is317()) {
                InterfaceTools.showAlert(Alert.AlertType.INFORMATION, "Failed", "Failed to copy interfaces", "You can't copy interfaces from a 317 cache to a non-317 cache or vice versa.");
                otherRepository.close();
                return;
            }
            // The target's revision is detected only after the kind check, so a mismatched
            // cache is rejected before its definitions are read.
            otherRepository.detectRevision();
            boolean success;
            if (otherRepository.is317()) {
                // Font ids are loaded before the target's InterfaceManager is built from it.
                otherRepository.loadFontIds();
                InterfaceManager otherInterfaceManager = new InterfaceManager(otherRepository);
                boolean generateNewIds = generateInterfaceIds.isSelected();
                for (int i : rightList.getItems()) {
                    // Each definition is added with the checkbox setting. All of them are written
                    // by one save, and index 0 is packed once afterwards.
                    otherInterfaceManager.addInterface(interfaceManager.getInterface(i), generateNewIds);
                }
                otherInterfaceManager.save(otherRepository);
                success = otherRepository.getIndex(0).pack();
            } else {
                ArchiveIndex index = otherRepository.getIndex(ArchiveIds.workingIndex);
                boolean generateNewIds = generateInterfaceIds.isSelected();
                for (int i : rightList.getItems()) {
                    // Each interface is loaded again from the source cache rather than taken from
                    // interfaceManager.
                    InterfaceDefinition widget = new InterfaceDefinition(i);
                    widget.load(repository);
                    Archive archive;
                    // With new ids the target index allocates a fresh archive. Otherwise the
                    // archive with the same id is reused or created and cleared, so components
                    // left from earlier content do not survive next to the copied ones.
                    if (generateNewIds) {
                        archive = index.getNewArchive();
                    } else {
                        archive = index.getOrCreateArchive(i, -1);
                        archive.clearFiles();
                    }
                    for (Component component : widget.getAllComponents()) {
                        // Each component becomes one file whose id is the component id, encoded by
                        // the target cache's own definition loader.
                        archive.putFileData(component.getId(), otherRepository.definitionLoader.encode(otherRepository, component.definition), -1);
                    }
                }
                success = index.pack();
            }
            // The target is closed before success is checked, so it is closed whether the pack
            // succeeded or not.
            otherRepository.close();
            if (!success) {
                InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to pack.", "Unable to update index.");
                return;
            }
            InterfaceTools.showAlert(Alert.AlertType.INFORMATION, "Success", "Interfaces copied!", "The chosen interfaces have been copied with success.");
        } catch (IOException e) {
            InterfaceTools.showException(e);
        }
    }

    /**
     * Moves the selected id and re-sorts the destination in ascending order; moving 5 into [3, 8]
     * gives [3, 5, 8].
     */
    private void moveItems(ListView<Integer> from, ListView<Integer> to) {
        Integer value = from.getSelectionModel().getSelectedItem();
        if (value == null) {
            return;
        }
        from.getItems().remove(value);
        to.getItems().add(value);
        to.getItems().sort(Comparator.comparingInt(Integer::intValue));
        // The check runs after moves in either direction, so emptying the right list disables
        // copying again.
        copyButton.setDisable(rightList.getItems().size() == 0);
    }
}
