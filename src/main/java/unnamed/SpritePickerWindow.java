/*
 * Opens a window-modal sprite picker and hands its FXML controller the callback to run when a
 * sprite is chosen, passing it an Integer. The window is owned by the main stage and can't be
 * resized; any failure is printed and no window appears.
 */
package unnamed;

import etc.Main;
import etc.SpritePickerController;

import java.util.function.Function;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public final class SpritePickerWindow {

	public SpritePickerWindow(Function<Integer,Void> onChooseAction) {
		try {
			// Define main container
			Stage stage = new Stage();

			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/sprite_picker.fxml"));
			Parent root = loader.load();

			SpritePickerController controller = loader.getController();
			// The callback is set after load, so it is available to the controller's event
			// handlers but not to its initialize method.
			controller.chooseHandler = onChooseAction;
				
			stage.setTitle("Sprite picker");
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

	/**
	 * Builds an instance without opening any window.
	 */
	public SpritePickerWindow() {}

}
