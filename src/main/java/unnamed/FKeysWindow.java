/*
 * Opens a window-modal "F Keys" dialog from an FXML layout whose controller is created here and
 * given the Component before loading. The stage belongs to the main stage and can't be resized;
 * any failure while loading or showing is printed and no window appears.
 */
package unnamed;

import etc.ComponentKeysController;
import etc.Main;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public final class FKeysWindow {

	/**
	 * The controller is created here rather than by the FXML, so the loader must be told to use
	 * it.
	 */
	private final ComponentKeysController keysController = new ComponentKeysController();

	public FKeysWindow(Component component) {
		try {
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/f_keys.fxml"));
			loader.setController(keysController);

			// Set before load so the component is already in place when the loader injects fields
			// and calls the controller's initialize method.
			keysController.component = component;

			Parent root = loader.load();
			stage.setTitle("F Keys");
			stage.setScene(new Scene(root));
			// Prevents users from interacting with other windows
			stage.initModality(Modality.WINDOW_MODAL);
			stage.getIcons().add(new Image(getClass().getResource("/images/favicon.png").toString()));
			// Lock ability to switch between other windows
			stage.initOwner(Main.stage);
			stage.setResizable(false);
			stage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
