/*
 * Each constructor opens a different window-modal dialog from its own FXML layout, chosen by the
 * argument type: group dimensions, model picker, component ordering, scripts manager, or sprite
 * details. Every one loads the layout, takes the controller from the loader, fills it with the
 * argument and then shows a fixed-size stage. All but the sprite details window belong to the main
 * stage; that one belongs to the window passed in. Failures are printed and leave no window open,
 * and the no-argument constructor opens nothing.
 */
package unnamed;

import etc.GroupDimensionsController;
import etc.Main;
import etc.MainController;
import etc.ModelPickerController;
import etc.OrderComponentsController;
import etc.Scripts317Controller;
import etc.SpriteDetailsController;

import java.util.function.Function;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class WindowLauncher {

	public WindowLauncher(SpriteGroup groupDefinition) {
		try {
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/group_dimensions.fxml"));
			Parent root = loader.load();

			// Obtain a reference to the controller and save the data used for this group
			GroupDimensionsController controller = loader.getController();
			// The group is stored on the controller so its handlers can write back the dimensions
			// entered.
			controller.group = groupDefinition;

			// The fields start with the group's current width and height as text.
			controller.widthField.setText(groupDefinition.groupWidth + "");
			controller.heightField.setText(groupDefinition.groupHeight + "");

			stage.setTitle("Sprite group dimensions");
			stage.setScene(new Scene(root));
			// Prevents users from interacting with other windows
			stage.initModality(Modality.WINDOW_MODAL);
			// Lock ability to switch between other windows
			stage.initOwner(Main.stage);
			stage.getIcons().add(new Image(getClass().getResource("/images/favicon.png").toString()));
			stage.setResizable(false);
			stage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public WindowLauncher(Function<Integer,Void> onSelectedAction) {
		try {
			// Define main container
			Stage stage = new Stage();

			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/model_picker.fxml"));
			Parent root = loader.load();

			ModelPickerController controller = loader.getController();
			// The callback is set after load, so it is available to the controller's handlers but
			// not to its initialize method.
			controller.onModelSelected = onSelectedAction;
				
			stage.setTitle("Model picker");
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

	public WindowLauncher(InterfaceDefinition components) {
		try
		{
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/order_components.fxml"));
			Parent root = loader.load();

			OrderComponentsController controller = loader.getController();
			controller.currentInterface = components;

			// Clear existing tree items before rebuilding them
			controller.root.getChildren().clear();
			// The tree is rebuilt from the interface's root components under the controller's root
			// item.
			MainController.buildTreeItems(controller.root, controller.currentInterface.roots);

			stage.setTitle("Order components");
			stage.setScene(new Scene(root));
			// Prevents users from interacting with other windows
			stage.initModality(Modality.WINDOW_MODAL);
			// Lock ability to switch between other windows
			stage.initOwner(Main.stage);
			stage.getIcons().add(new Image(getClass().getResource("/images/favicon.png").toString()));
			stage.setResizable(false);
			stage.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public WindowLauncher(ComponentDefinition definition) {
		try {
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/scripts_317.fxml"));
			Parent root = loader.load();
			Scripts317Controller controller = loader.getController();
			// The definition is handed to the controller after load and before the stage is shown.
			controller.loadDefinition(definition);

			stage.setTitle("Scripts manager");
			stage.setScene(new Scene(root));
			stage.initModality(Modality.WINDOW_MODAL);
			stage.getIcons().add(new Image(this.getClass().getResource("/images/favicon.png").toString()));
			stage.initOwner(Main.stage);
			stage.setResizable(false);
			stage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Creates a new window for a sprite along with its information */
	public WindowLauncher(int layer, int index, Sprite2 sprite, Window owner) {
		try {
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/sprite_details_window.fxml"));
			Parent root = loader.load();

			SpriteDetailsController controller = loader.getController();
			// Layer, index and sprite are passed on to the controller for display.
			controller.showSprite(layer, index, sprite);

			stage.setTitle("Sprite details");
			stage.setScene(new Scene(root));
			stage.initModality(Modality.WINDOW_MODAL);
			stage.getIcons().add(new Image(this.getClass().getResource("/images/favicon.png").toString()));
			// Owned by the calling window rather than the main stage, so only that window is
			// blocked while this one is open.
			stage.initOwner(owner);
			stage.setResizable(false);
			stage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an instance without opening any window.
	 */
	public WindowLauncher() {}

}
