/*
 * Opens a window-modal scripts manager dialog from an FXML layout whose controller is declared in
 * the layout. It then gives the controller's category list a placeholder label; any failure is
 * printed and no window appears.
 */
package unnamed;

import etc.Main;
import etc.ScriptsEditorController;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public final class ScriptsEditorWindow {

	public ScriptsEditorWindow() {
		try {
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/scripts_editor.fxml"));

			Parent root = loader.load();

			// The controller is taken from the loader after load, since the FXML itself creates
			// it.
			ScriptsEditorController controller = loader.getController();

			stage.setTitle("Scripts manager");
			stage.setScene(new Scene(root));
			// Prevents users from interacting with other windows
			stage.initModality(Modality.WINDOW_MODAL);
			stage.getIcons().add(new Image(getClass().getResource("/images/favicon.png").toString()));
			// Lock ability to switch between other windows
			stage.initOwner(Main.stage);
			stage.setResizable(false);
			stage.show();

			// The placeholder is set after show; it appears while the category list has no
			// entries.
			controller.scriptsCategory.setPlaceholder(new Label("Choose an option"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
