/*
 * Edits the width and height of a sprite group and saves it into the open cache. Whoever opens the
 * window must set the public group field before Save is pressed. The two text fields accept digits
 * only; Save parses them, writes both sizes to the group, saves it through the main controller's
 * cache and closes the window when that succeeds.
 */
package etc;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import unnamed.DefinitionCache;
import unnamed.InterfaceTools;
import unnamed.SpriteGroup;

public class GroupDimensionsController implements Initializable {

    public SpriteGroup group;

    @FXML
    public TextField widthField, heightField;

    @FXML
    private Button saveButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        TextField[] fields = new TextField[] { widthField, heightField };
        for (int i = 0; i < fields.length; i++) {
            TextField field = fields[i];
            // only digits are allowed
            field.textProperty().addListener((observable, oldValue, newValue) -> {
                // Non-digit characters are stripped, so typing "12a3" leaves "123". The resulting
                // setText fires the listener again, and the cleaned value then passes the match.
                if (!newValue.matches("\\d*")) {
                    field.setText(newValue.replaceAll("[^\\d]", ""));
                }
            });
        }
        saveButton.setOnAction($ -> {
            DefinitionCache repository = Main.controller.cache;
            // Both sizes are assigned before saving. If a size is empty or too large, or the save
            // fails, the window stays open.
            int width, height;
            try {
                // Because the fields hold only digits, parsing fails only on an empty field or a
                // value above the int range, such as "2147483648".
                width = Integer.parseInt(widthField.getText());
                height = Integer.parseInt(heightField.getText());
            } catch (NumberFormatException e) {
                InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to save group", "The width and height must be whole numbers from 0 to 2147483647.");
                return;
            }
            group.groupWidth = width;
            group.groupHeight = height;
            if (!repository.saveSpriteGroup(group)) {
                InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to save group", "The group couldn't be saved.");
                return;
            }
            ((Stage) widthField.getScene().getWindow()).close();
            InterfaceTools.showAlert(Alert.AlertType.INFORMATION, "Success", "Group saved", "The sprite group has been saved.");
        });
    }
}
