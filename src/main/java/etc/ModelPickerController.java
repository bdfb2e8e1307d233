/*
 * Lists the model ids of the cache's model index, previews the selected model in a 3D canvas, and
 * lets the user add, replace, export or delete models or pick one and pass its id back through a
 * callback. initialize wires the list, search field, buttons and mouse handlers to shared state:
 * selectedId, the two rotation angles and zoom. Selection, drag, scroll, resize and replace all
 * end in renderModel, which borrows the main controller's renderer, draws into this canvas's
 * buffer and then selects the main canvas's buffer again. Choosing a model resets the view before
 * drawing. The edit buttons are enabled by renderModel and disabled by a filtered search or a
 * successful delete.
 */
package etc;

import static unnamed.InterfaceTools.showAlert;
import static unnamed.InterfaceTools.showConfirm;
import static unnamed.InterfaceTools.showException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import unnamed.Archive;
import unnamed.ArrayConverter;
import unnamed.CanvasRenderer;
import unnamed.DefinitionCache;
import unnamed.Graphics3D;
import unnamed.ModelProjector;
import unnamed.Offset;
import unnamed.RenderableModel;
import unnamed.ResizableCanvas;
import unnamed.SpriteGroup;

public class ModelPickerController implements Initializable {

	// FX elements
	@FXML private TextField searchField;
	/**
	 * Items are raw archive ids; the cell factory below only changes how they are displayed.
	 */
	@FXML private ListView<Integer> modelList;
	@FXML private BorderPane canvasPane;
	private ResizableCanvas canvas = new ResizableCanvas();

	// Buttons for managing the models
	@FXML private Button addButton, deleteButton, replaceButton, saveButton, chooseButton;

	public Function<Integer, Void> onModelSelected;
	/**
	 * Holds -1 until a model is chosen and again after a delete; renderModel does nothing while it
	 * is -1, but the save, replace and delete handlers use the value as it stands.
	 */
	private int selectedId = -1;
	private Offset mouse = new Offset();
	/**
	 * Both angles stay in 0..2047 through the drag mask and are multiplied by 8 before they reach
	 * the sine tables or Graphics3D.angle.
	 */
	private int rotationX;
	private int rotationY;
	/**
	 * Added to the camera distance and, times four, to the model offsets; the scroll handler keeps
	 * it from going below 0.
	 */
	private int zoom;

	@Override
	public void initialize(URL fxmlLocation, ResourceBundle bundle) {
		// The view fields get their defaults before any listener can trigger a render.
		resetView();
		canvasPane.setCenter(canvas);
		final CanvasRenderer renderer = Main.controller.renderer;
		final DefinitionCache repository = Main.controller.cache;

		// List of unique model ids
		showModels(repository.getIndex(repository.is317() ? 1 : 7).getArchiveIds());

		// Canvas bindings
		canvas.widthProperty().bind(canvasPane.widthProperty());
		canvas.heightProperty().bind(canvasPane.heightProperty());
		// The renderer gets a buffer for this canvas before the resize listener starts selecting
		// it.
		renderer.cacheBuffer(canvas);
		InvalidationListener resizeListener = (change) -> {
			// The renderer is switched to this canvas only for the resize and then back, so the
			// main view keeps drawing into its own buffer.
			renderer.selectBuffer(canvas);
			renderer.resize((int) canvas.getWidth(), (int) canvas.getHeight());
			renderer.selectBuffer(Main.controller.canvas);
			renderModel();
		};
		canvas.widthProperty().addListener(resizeListener);
		canvas.heightProperty().addListener(resizeListener);

		// List cell factory
		modelList.setCellFactory(new Callback<ListView<Integer>, ListCell<Integer>>() {
            @Override
            public ListCell<Integer> call(ListView<Integer> listView) {
                return new ListCell<Integer>() {
                    @Override
                    protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused while scrolling, so an empty cell must clear text left
                        // over from an earlier item.
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText("Model " + item);
                        }
                    }
                };
            }
        });

		modelList.getSelectionModel().selectedItemProperty().addListener((property, oldValue, newValue) -> {
			// A null value arrives when showModels clears the list; selectedId then keeps the
			// previous id.
			if (newValue == null) return;

			selectedId = newValue;
			resetView();
			renderModel();
		});

		searchField.setOnKeyReleased((event) -> {
			applySearch();
		});

		chooseButton.setOnAction((event) -> {
			((Stage) chooseButton.getScene().getWindow()).close();
			// onModelSelected must be assigned by whoever opens this window before the button is
			// pressed; it receives the current selectedId.
			onModelSelected.apply(selectedId);
		});

		addButton.setOnAction((event) -> {

			// File chooser
			FileChooser chooser = new FileChooser();
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Data", "*.dat"));
			File file = chooser.showOpenDialog(Main.stage);

			if (file != null) {

				// Add the new model
				final Archive archive = repository.getIndex(repository.is317() ? 1 : 7).getNewArchive();
				try {
					// The whole chosen file becomes file 0 of the newly created archive, the same
					// slot the save handler reads back.
					archive.putFileData(0, Files.readAllBytes(file.toPath()), -1);
				} catch (IOException e) {
					showException(e);
					return;
				}

				// Make sure the model was added
				if (!repository.getIndex(repository.is317() ? 1 : 7).pack()) {
					showAlert(AlertType.ERROR, "Error", "Failed to add model", "We could not add the selected model.");
				} else {
					// The id is read from the archive created above; applySearch then reloads the
					// ids so the new one can appear in the list.
					showAlert(AlertType.INFORMATION, "Success", "Model added", "Your model has been added with success. The new id of the model is " + archive.getId() + ".");
					applySearch();
				}
			}
		});

		deleteButton.setOnAction((event) -> {

			// Confirm choice
			if (!showConfirm(AlertType.WARNING, "Delete model", "You're about to delete a model.",
				    "Are you sure you want to delete model " + selectedId + "? This cannot be undone.")) {
				return;
			}

			// Delete it!
			repository.getIndex(repository.is317() ? 1 : 7).removeArchive(selectedId);

			// Make sure the model was deleted
			if (repository.getIndex(repository.is317() ? 1 : 7).pack()) {
				showAlert(AlertType.INFORMATION, "Success", "Model deleted", "Model " + selectedId + " has been deleted with success.");

				// The deleted model was the selection, so the edit buttons stay off until a new one.
				selectedId = -1;
				saveButton.setDisable(true);
				deleteButton.setDisable(true);
				replaceButton.setDisable(true);
				chooseButton.setDisable(true);
				applySearch();
			} else {
				showAlert(AlertType.ERROR, "Error", "Failed to delete model", "Could not delete model " + selectedId + ".");
			}
		});

		replaceButton.setOnAction((event) -> {

			// File chooser
			FileChooser chooser = new FileChooser();
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Data", "*.dat"));
			File file = chooser.showOpenDialog(Main.stage);

			if (file != null) {

				// Replace the selected model
				final Archive archive = repository.getIndex(repository.is317() ? 1 : 7).getArchive(selectedId, false);
				try {
					archive.putFileData(0, Files.readAllBytes(file.toPath()), -1);
				} catch (IOException e) {
					showException(e);
					return;
				}

				// Make sure the model was added
				if (!repository.getIndex(repository.is317() ? 1 : 7).pack()) {
					showAlert(AlertType.ERROR, "Error", "Failed to add model", "We could not add the selected model.");
				} else {
					showAlert(AlertType.INFORMATION, "Success", "Model replaced", "Your model has been replaced with success.");

					// Redrawing reloads the definition, so the preview shows the replacement
					// model.
					renderModel();
				}
			}
		});

		saveButton.setOnAction((event) -> {

			// File chooser
			FileChooser chooser = new FileChooser();
			chooser.setInitialFileName("model_" + selectedId);
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Data", "*.dat"));
			File file = chooser.showSaveDialog(Main.stage);

			if (file != null) {
				// The try-with-resources closes the stream on success and on failure; any
				// exception, including a missing archive or file, is reported through
				// showException.
				try (final DataOutputStream dos = new DataOutputStream(new FileOutputStream(file))) {
					final Archive group = repository.getIndex(repository.is317() ? 1 : 7).getArchive(selectedId, false);

					dos.write(group.getFile(0).data);
					dos.flush();
				} catch (Exception e) {
					showException(e);
				}
			}
		});

		// Change rotationing
		canvas.setOnMousePressed((event) -> {
			mouse.offsetX = (int) event.getX();
			mouse.offsetY = (int) event.getY();
		});

		canvas.setOnMouseDragged((event) -> {
			event.consume();
			final int mouseX = (int) event.getSceneX(), mouseY = (int) event.getSceneY();
			// Absolute scene coordinates, doubled, become the rotation, so the angle depends on
			// where the pointer is rather than how far it moved; the pressed offset is recorded
			// but not used here. Angles wrap at 2048, the range of the sine table.
			rotationX = mouseY << 1 & 2047;
			// For example, a scene x of 1100 doubles to 2200, and masking with 2047 gives 152.
			rotationY = mouseX << 1 & 2047;
			renderModel();
		});

		// Change depth
		canvas.setOnScroll((event) -> {
			// A negative delta adds 20 and a positive one subtracts 20; from 0, scrolling the
			// other way keeps zoom at 0.
			zoom += event.getDeltaY() < 0 ? 20 : -20;
			if (zoom < 0) {
				zoom = 0;
			}
			renderModel();
		});

	}

	private void renderModel() {
		// -1 means no model is selected; the edit buttons stay in their current state.
		if (selectedId == -1) {
			return;
		}

		final DefinitionCache repository = Main.controller.cache;
		// A null definition skips drawing, but the buttons below are still enabled.
		final ArrayConverter modelDefinition = repository.loadModelDefinition(selectedId);
		if (modelDefinition != null) {
			final CanvasRenderer renderer = Main.controller.renderer;
			renderer.selectBuffer(canvas);
			// begin and end sit outside the try, so each begin is matched by an end even if
			// rendering throws, and the main buffer is always selected again.
			renderer.currentBuffer.begin();

			// Attempt to render the 3d model. This might throw exceptions, thus, we will need try/catch
			try {
				final int width = (int) canvas.getWidth();
				final int height = (int) canvas.getHeight();

				// Older model versions are converted before rendering
				if (modelDefinition.modelVersion < 13) {
					// Definitions with a version below 13 are scaled up before the model is built.
					modelDefinition.scaleUp();
				}
				final RenderableModel model = renderer.createModel(modelDefinition, 2048, Graphics3D.renderContext, 64, 768);

				// Camera and projection centred on the canvas
				Graphics3D.cameraMatrix.reset();
				renderer.setCamera(Graphics3D.cameraMatrix);
				final ModelProjector projection = renderer.createProjection();
				// The projection centre is the middle of the canvas, and zoom pushes the camera
				// further back than the base camera distance.
				projection.setPerspective(width / 2, height / 2, 512.0F, 512.0F, 200.0F, Graphics3D.getCameraDistance() + zoom, width, height);
				renderer.setProjection(projection);
				renderer.resetTransform();

				// Place the model according to the rotation and zoom
				final int offsetY = (zoom << 2) * Graphics3D.SINE[rotationX << 3] >> 14;
				final int offsetZ = Graphics3D.COSINE[rotationX << 3] * (zoom << 2) >> 14;
				// The matrix is rebuilt from scratch for each frame: a zero-angle setRotation,
				// then the Y rotation, then the zoom offset, then the X rotation.
				Graphics3D.modelMatrix.setRotation(0.0F, 0.0F, 1.0F, Graphics3D.angle(0));
				Graphics3D.modelMatrix.rotate(0.0F, 1.0F, 0.0F, Graphics3D.angle(rotationY << 3));
				Graphics3D.modelMatrix.translate(0.0F, offsetY, offsetZ);
				Graphics3D.modelMatrix.rotate(1.0F, 0.0F, 0.0F, Graphics3D.angle(rotationX << 3));
				model.setTransform(Graphics3D.modelMatrix);
				model.render(Graphics3D.modelMatrix);
				renderer.reset();
			} catch (Exception ex) {}

			// Update canvas
			renderer.currentBuffer.end();
			renderer.selectBuffer(Main.controller.canvas);
		}

		// Enable buttons
		saveButton.setDisable(false);
		deleteButton.setDisable(false);
		replaceButton.setDisable(false);
		chooseButton.setDisable(false);
	}

	private void resetView() {
		// Starting angle and distance used at start-up and each time a new model is selected.
		rotationX = 113;
		rotationY = 44;
		zoom = 1000;
	}

	private void applySearch() {
		// Show items
		final DefinitionCache repository = Main.controller.cache;
		final int[] all = repository.getIndex(repository.is317() ? 1 : 7).getArchiveIds();
		final String search = searchField.getText();

		// An empty search shows every id and returns before the buttons are disabled, so their
		// state is left unchanged.
		if (search.isEmpty()) {
			showModels(all);
			return;
		}

		List<Integer> items = new ArrayList<>();
		for (int id : all) {
			// The match is on substrings of the decimal id, so searching "12" keeps 12, 120 and
			// 312.
			if (String.valueOf(id).contains(search)) {
				items.add(id);
			}
		}

		showModels(SpriteGroup.toIntArray(items));

		// Disable buttons
		saveButton.setDisable(true);
		deleteButton.setDisable(true);
		replaceButton.setDisable(true);
		chooseButton.setDisable(true);
	}

	private void showModels(final int[] models) {
		// Clearing the items also clears the selection, which fires the selection listener with
		// null.
		modelList.getItems().clear();
		for (int id : models) {
			modelList.getItems().add(id);
		}
	}

}
