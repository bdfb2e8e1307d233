/*
 * Imports an interface file into the open cache on a background thread while the window shows
 * progress. The caller sets importFile and interfaceId, then calls importInterface. The worker
 * loads the file and, for a 317 cache, rejects it if any sprite group is RGB. It then packs the
 * assets and after that the interface, and finally adds the definition to the main controller's
 * lists. Every outcome, including an exception, closes the progress window on the JavaFX thread
 * before its message is shown.
 */
package etc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import unnamed.DefinitionCache;
import unnamed.InterfaceDefinition;
import unnamed.InterfaceExporter;
import unnamed.InterfaceManager;
import unnamed.InterfaceTools;
import unnamed.ProgressListener;
import unnamed.SpriteGroup;

public class ImportInterfaceController implements Initializable {

    @FXML
    private Label label;

    @FXML
    private ProgressBar progressBar;

    /**
     * Must be set before importInterface runs, as must interfaceId, the id the file is loaded and
     * packed under.
     */
    public File importFile;

    public int interfaceId;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    public final void importInterface() {
        label.setText("Importing interface...");
        DefinitionCache cacheRepository = Main.controller.cache;
        // Progress is reported from the worker thread, so each update is posted with runLater,
        // because JavaFX controls must be changed on the JavaFX thread.
        ProgressListener listener = new ProgressListener() {
            @Override
            public final void onProgress(double progress, String text) {
                Platform.runLater(() -> {
                    label.setText(text);
                    progressBar.setProgress(progress);
                });
            }
        };
        new Thread(() -> {
            try {
                InterfaceExporter rsiFile = InterfaceTools.loadInterface(cacheRepository, importFile, interfaceId);
                // a 317 cache can't hold high revision sprites
                if (cacheRepository.is317()) {
                    boolean failed = false;
                    // The loop stops at the first RGB group, because a single such group is enough
                    // to reject the file.
                    for (SpriteGroup spriteGroup : rsiFile.spriteGroups) {
                        if (!spriteGroup.isRgb()) {
                            continue;
                        }
                        failed = true;
                        break;
                    }
                    if (failed) {
                        Platform.runLater(() -> {
                            ((Stage) label.getScene().getWindow()).close();
                            InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "This interface contains high revision sprites which can't be packed into 317.", "Failed to import the file.");
                        });
                        return;
                    }
                }
                // Assets are packed before the interface definition. If either step fails, the
                // worker stops without touching the main controller's lists.
                if (!rsiFile.packAssets(cacheRepository, listener)) {
                    Platform.runLater(() -> {
                        ((Stage) label.getScene().getWindow()).close();
                        InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "An unknown error occurred", "Failed to prepare interface for import.");
                    });
                    return;
                }
                if (!rsiFile.packInterface(cacheRepository, listener)) {
                    Platform.runLater(() -> {
                        ((Stage) label.getScene().getWindow()).close();
                        InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "An unknown error occurred", "Failed to import the file.");
                    });
                    return;
                }
                InterfaceDefinition inter = rsiFile.interfaceData;
                InterfaceManager interfaceManager;
                // When the main controller holds an interface group, the definition is read back
                // from it by id; otherwise the one parsed from the file is used.
                if ((interfaceManager = Main.controller.interfaceGroup) != null) {
                    inter = interfaceManager.getInterface(interfaceId);
                }
                // Copied into a final local so the lambda below can capture it.
                InterfaceDefinition finalInter = inter;
                Platform.runLater(() -> {
                    ((Stage) label.getScene().getWindow()).close();
                    InterfaceTools.showInformation("Success", "Interface imported", "The interface has been imported.");
                    // The definition is added both to the list view and to the controller's
                    // interfaceList.
                    Main.controller.interfaces.getItems().add(finalInter);
                    Main.controller.interfaceList.add(finalInter);
                });
            } catch (IOException | RuntimeException e) {
                Platform.runLater(() -> {
                    ((Stage) label.getScene().getWindow()).close();
                    InterfaceTools.showException(e);
                });
            }
        }).start();
    }
}
