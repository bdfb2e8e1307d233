package etc;

import static unnamed.ApplicationLog.log;
import static unnamed.InterfaceTools.showAlert;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import unnamed.Component;
import unnamed.ComponentDefinition;
import unnamed.DefinitionCache;
import unnamed.InterfaceDefinition;

public class OrderComponentsController implements Initializable {

	@FXML private Button upButton;
	@FXML private Button downButton;
	@FXML private Button saveButton;
	@FXML private TreeView<Component> tree;

	/**
	 * Placeholder root with no definition, labelled "Root"; its children are the interface's
	 * top-level components.
	 */
	public TreeItem<Component> root = new TreeItem(new Component((ComponentDefinition) null) { @Override public String toString() { return "Root"; } });
	public InterfaceDefinition currentInterface;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Setup the treeview
		tree.setRoot(root);
		tree.getSelectionModel().selectedItemProperty().addListener((property, oldValue, newValue) -> {
			if (newValue == null) return;

			// Check the location of the element
			final int index = indexInParent(newValue);

			// Disable the up arrow
			upButton.setDisable(index == 0);

			// Disable the down arrow
			TreeItem<Component> parent = newValue.getParent();
			// The down button is disabled for the last child of its parent, the up button for the
			// first.
			downButton.setDisable(parent.getChildren().indexOf(newValue) == parent.getChildren().size()-1);
		});

		upButton.setOnAction((event) -> {

			// Get selected item
			TreeItem<Component> selected = tree.getSelectionModel().getSelectedItem();
			if (selected == null) {
				return;
			}

			// Move item
			moveItem(selected, false);
		});

		downButton.setOnAction((event) -> {

			// Get selected item
			TreeItem<Component> selected = tree.getSelectionModel().getSelectedItem();
			if (selected == null) {
				return;
			}

			// Move item
			moveItem(selected, true);
		});

		saveButton.setOnAction((event) -> {

			final DefinitionCache repository = Main.controller.cache;
			log("Re-ordering components.");

			// Old component ids mapped to their new ids
			final Map<Integer, Integer> updatedComponents = new HashMap<>();

			// Obtain the list of components
			final List<Component> allComponents = currentInterface.getAllComponents();

			// Compute the new ids from the order of the tree
			MainController.assignIds(root.getChildren(), updatedComponents, repository.is317() ? currentInterface.getLowest().getId() : 0);

			// Parent ids and hook references are remapped while every component still has its old
			// id, because the map is keyed by the old ids; ids are only changed in the last loop.
			for (Component component : allComponents) {
				final Component current = component;

				// Change the parent id of the component itself
				if (current.definition.parentId != -1) {
					// 317 caches use plain component ids; others pack the interface id in the
					// upper 16 bits and the component id in the lower 16.
					current.definition.parentId = (repository.is317() ? (updatedComponents.get(current.definition.parentId & 0xFFFF)) : ((currentInterface.getId() << 16) + updatedComponents.get(current.definition.parentId & 0xFFFF)));
				}
			}

			// Update all components hook ids, each reference once, from the finished map
			for (Component component2 : allComponents) {
				final Object[][] hooks = component2.definition.getHooks();
				// Each definition has 21 hook slots; a slot may be null, and only Integer
				// arguments are packed interface/component references: entry 0 is the script id.
				for (int index = 0; index < 21; index++) {
					Object[] hook;
					if ((hook = hooks[index]) == null) {
						continue;
					}
					for (int i = 1; i < hook.length; i++) {
						Object data;
						if ((data = hook[i]) instanceof Integer) {
							// Upper 16 bits hold the interface id and lower 16 the component
							// id; only references to a component of this interface are
							// rewritten.
							int tuple, interfaceId = (tuple = (int) data) >> 16, componentId = tuple & 0xFFFF;
							if (interfaceId == currentInterface.getId() && updatedComponents.containsKey(componentId)) {
								hook[i] = (interfaceId << 16) + updatedComponents.get(componentId);
							}
						}
					}
				}
			}

			// Now we need to give each component its new id
			for (Component component : allComponents) {
				// Change id
				component.definition.id = (repository.is317() ? updatedComponents.get(component.getId()) : (currentInterface.getId() << 16) + updatedComponents.get(component.getId()));
			}

			// Rebuild, re-render
			Main.controller.rebuildTree();
			Main.controller.renderCanvas();

			// Notify the user
			showAlert(AlertType.INFORMATION, "Success", "Components ordered", "Your components have been ordered with success and the ids have been updated.");
		});
	}

	/**
	 * true moves the item one place down, false one place up. The button listener disables the
	 * button at the matching end, so the neighbour index stays in range.
	 */
	private void moveItem(TreeItem<Component> item, boolean direction) {

		// Get item on 'index'
		final int index = indexInParent(item);
		final TreeItem<Component> parent = item.getParent();
		final TreeItem<Component> neighbour = parent.getChildren().get(index + (direction ? 1 : -1));

		// The definition's own child list is swapped along with the tree items so the saved order
		// matches what is shown.
		final List<Component> list = parent == root ? currentInterface.roots : parent.getValue().children;
		list.set(index+(direction ? 1 : -1), item.getValue());
		list.set(index, neighbour.getValue());

		parent.getChildren().set(index+(direction ? 1 : -1), item);
		parent.getChildren().set(index, neighbour);

		// Re-select the item we just moved
		tree.getSelectionModel().select(item);
	}

	private static int indexInParent(TreeItem<Component> item) {
		return item.getParent().getChildren().indexOf(item);
	}

}
