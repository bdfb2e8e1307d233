/*
 * Shows one sprite from a sprite group in a dialog and, when the cache is writable, lets the user
 * edit its left and top margins. showSprite loads the sprite's group so that the right and bottom
 * margins can be shown as values derived from the group size, the sprite size and the edited left
 * and top margins. Saving loads the group again, writes the two margins into the sprite at the
 * given index and saves the whole group back.
 */
package etc;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import unnamed.DefinitionCache;
import unnamed.InterfaceTools;
import unnamed.SpriteGroup;
import unnamed.Sprite2;
import unnamed.EmptySprite;

public class SpriteDetailsController implements Initializable {

	@FXML
	private BorderPane pane;

	@FXML
	private ImageView imageViewer;

	@FXML
	private TextField topMargin;

	@FXML
	private Label rightMargin;

	@FXML
	private Label bottomMargin;

	@FXML
	private TextField leftMargin;

	@FXML
	private Button saveButton;

	@FXML
	private Label dimensionsLabel;

	@FXML
	private Label marginsLabel;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// A read-only cache hides every margin control and the save button, leaving only the image
		// and its dimensions.
		if ( Main.controller.cache.isReadOnly() ) {
			this.marginsLabel.setVisible(false);
			this.topMargin.setVisible(false);
			this.rightMargin.setVisible(false);
			this.bottomMargin.setVisible(false);
			this.leftMargin.setVisible(false);
			this.saveButton.setVisible(false);
		}
	}

	public final void showSprite(final int groupId, final int index, final Sprite2 sprite) {
		// The group's width and height are needed below to derive the right and bottom margins.
		SpriteGroup shownGroup = Main.controller.cache.loadSpriteGroup(groupId);

		// autosize based on sprite dimensions
		this.pane.setPrefWidth( sprite.getWidth() > 600 ? sprite.getWidth() + 50 : 600 );
		// The pane is at least 600 wide and 400 high; a larger sprite adds 50, so a sprite 450
		// high gives a height of 500.
		this.pane.setPrefHeight( sprite.getHeight() > 400 ? sprite.getHeight() + 50 : 400 );

		try {
			// If conversion fails, an error is shown and no label or field is filled.
			imageViewer.setImage(SwingFXUtils.toFXImage(sprite.toImage(), null));
		} catch(Exception e) {
			InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Could not create image", "Could not create an image from the selected sprite.");
			return;
		}

		this.dimensionsLabel.setText(new StringBuilder().append("Dimensions: ").append(sprite.getWidth()).append("x").append(sprite.getHeight()).toString());

		// if empty sprite, disable editing features and return
		if ( sprite instanceof EmptySprite ) {
			this.topMargin.setVisible(false);
			this.rightMargin.setVisible(false);
			this.bottomMargin.setVisible(false);
			this.leftMargin.setVisible(false);
			this.saveButton.setVisible(false);
			this.marginsLabel.setVisible(false);
			return;
		}

		this.topMargin.setText(new StringBuilder().append(sprite.getTopMargin()).toString());
		this.rightMargin.setText(new StringBuilder().append(sprite.getRightMargin()).toString());
		this.bottomMargin.setText(new StringBuilder().append(sprite.getBottomMargin()).toString());
		this.leftMargin.setText(new StringBuilder().append(sprite.getLeftMargin()).toString());

		// Only left and top are editable; right and bottom are labels recomputed from them.
		TextField[] fields = {this.leftMargin, this.topMargin};

		for( int i = 0; i < fields.length; i++ ) {

			final TextField field = fields[i];

			field.textProperty().addListener((observable, oldValue, newValue) -> {

				Runnable updateMargins = () -> {
					// Right is group width minus sprite width minus left, so a group width of 100,
					// sprite width of 30 and left of 10 give 60; bottom works the same with
					// heights and top.
					int tm = Integer.parseInt(topMargin.getText());
					int lm = Integer.parseInt(leftMargin.getText());
					this.rightMargin.setText(new StringBuilder().append(shownGroup.groupWidth - sprite.getWidth() - lm).toString());
					this.bottomMargin.setText(new StringBuilder().append(shownGroup.groupHeight - sprite.getHeight() - tm).toString());
				};

				// An emptied field is set to "0", which fires this listener again and lands in the
				// "0" branch below.
				if ( field.getText().trim().isEmpty() ) {
					field.setText("0");
					updateMargins.run();
					return;
				}
				if ( field.getText().equals("0") ) {
					updateMargins.run();
					return;
				}

				// Non-digits are stripped and the listener returns; setText fires it again with
				// the cleaned text, which then does the update.
				if ( !newValue.matches("\\d*") ) {
					field.setText(newValue.replaceAll("[^\\d]", ""));
					return;
				}

				// A leading zero is dropped, so "05" becomes "5", and that setText fires the
				// listener again; a lone "0" never gets here because of the branch above.
				if ( field.getText().startsWith("0") ) {
					field.setText(newValue.substring(1));
				}

				updateMargins.run();
			});

		}

		this.saveButton.setOnAction(event -> {
			DefinitionCache repository = Main.controller.cache;
			SpriteGroup group = repository.loadSpriteGroup(groupId);
			// The sprite is taken by index from the group loaded here, and only left and top are
			// set, since right and bottom follow from them.
			Sprite2 savedSprite = group.getSprite(index);
			savedSprite.setLeftMargin( Integer.parseInt( leftMargin.getText() ) );
			savedSprite.setTopMargin( Integer.parseInt( topMargin.getText() ) );
			// A false result means the group was not saved, and an error is shown instead of the
			// success message.
			if ( !repository.saveSpriteGroup(group) ) {
				InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to save sprite", "We're unable to save the current sprite.");
				return;
			}
			InterfaceTools.showAlert(Alert.AlertType.INFORMATION, "Success", "Sprite saved", "The sprite has been saved.");
		});

	}
}
