/*
 * Creating an instance opens the sprite editor: it loads the FXML layout, shows it as a fixed-size
 * window owned by the main stage, then has its controller filter the sprites.
 */
package unnamed;

import etc.Main;
import etc.SpriteEditorController;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public final class SpriteEditorLauncher {

    /**
     * Opens the sprite editor window.
     */
    public SpriteEditorLauncher() {
        try {
            /**
             * The sprite editor window.
             */
            Stage editor = new Stage();


            /**
             * The GUI file for the sprite editor.
             */
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/sprite_editor.fxml"));
            Parent root = loader.load();
            SpriteEditorController controller = loader.getController();

            editor.setTitle("Sprite editor");
            editor.setScene(new Scene(root));
            // JavaFX requires modality and owner to be set before show; window modality blocks
            // input only to Main.stage.
            editor.initModality(Modality.WINDOW_MODAL);
            editor.getIcons().add(new Image(getClass().getResource("/images/favicon.png").toString()));
            editor.initOwner(Main.stage);
            editor.setResizable(false);
            editor.show();

            controller.filterSprites();
        } catch (Exception e) {
            // Any failure, such as a missing resource, is only printed.
            e.printStackTrace();
        }
    }
}
