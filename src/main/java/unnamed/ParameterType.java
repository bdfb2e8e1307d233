/*
 * Each constant edits one kind of script parameter value through JavaFX. createControl builds a
 * control from the stored value (null gives a default) and calls onValueChange when the user edits
 * it, readValue turns that control back into a value, and validate returns an error message or
 * null. readValue casts and indexes the node that the same constant's createControl returned, so
 * the two must be used as a pair. Values are ints, except for TEXT, which uses strings.
 */
package unnamed;

import etc.Main;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public enum ParameterType {

	COMPONENT {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			// Children are added in the order scope, interface list, component list; readValue
			// reads indices 0 and 2, so that order must stay.
			Pane root = new Pane();

			ComboBox<Component> componentSelection = new ComboBox<>();
			componentSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				onValueChange.run();
			});

			ComboBox<InterfaceDefinition> interfaceSelection = new ComboBox<>();
			interfaceSelection.getItems().addAll(Main.controller.interfaceList);

			// Picking an interface fills the component list; an interface with no components is
			// loaded from the cache first. The first component is then selected.
			interfaceSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) {
					return;
				}
				List<Component> components = newValue.getAllComponents();
				if (components.size() == 0) {
					newValue.load(Main.controller.cache);
					components = newValue.getAllComponents();
				}
				componentSelection.getItems().clear();
				componentSelection.getItems().addAll(components);
				componentSelection.getSelectionModel().select(0);
			});

			ComboBox<String> scope = new ComboBox<>();
			scope.getItems().add("This component");
			scope.getItems().add("Custom component");
			// Index 0 hides both lists and reports a change. Index 1 shows them and clears the
			// interface selection before selecting the first interface, so the listener above
			// refills the component list even when that interface was already chosen.
			scope.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue.intValue() == 0) {
					interfaceSelection.setVisible(false);
					componentSelection.setVisible(false);
					onValueChange.run();
					return;
				}

				interfaceSelection.setVisible(true);
				componentSelection.setVisible(true);
				interfaceSelection.getSelectionModel().clearSelection();
				interfaceSelection.getSelectionModel().select(interfaceSelection.getItems().get(0));

			});

			root.getChildren().add(scope);
			root.getChildren().add(interfaceSelection);
			// The interface list sits at x 210 and the component list 160 further right, at 370.
			interfaceSelection.setLayoutX(210);
			root.getChildren().add(componentSelection);
			componentSelection.setLayoutX(interfaceSelection.getLayoutX() + 160);

			// Both 0x80000003 and null start in the first scope. Any other value is a full
			// component id: 0x00050003 splits into interface 5 and component 3. Selecting the
			// interface fills the component list at once through its listener, so the component
			// can be matched right after; each get(0) needs a match.
			if (value != null && (int) value != 0x80000003) {
				scope.getSelectionModel().select(1);

				int componentId = (int) value;

				int interfaceId = componentId >> 16;
				final int componentIdMatch = componentId & 0xFFFF;

				interfaceSelection.getSelectionModel().select(interfaceSelection.getItems().filtered(i -> {
					if (i.getId() == interfaceId) {
						return true;
					}
					return false;
				}).get(0));
				componentSelection.getSelectionModel().select(componentSelection.getItems().filtered(c -> {
					if (c.getId() == componentIdMatch) {
						return true;
					}
					return false;
				}).get(0));

			} else {
				scope.getSelectionModel().select(0);
			}

			return root;
		}

		@Override
		public Object readValue(Node node) {
			Pane root = (Pane) node;
			ComboBox<String> scope = (ComboBox<String>) root.getChildren().get(0);
			ComboBox<Component> componentSelection = (ComboBox<Component>) root.getChildren().get(2);

			// This component
			if (scope.getSelectionModel().getSelectedIndex() == 0) {
				return 0x80000003;
			}
			// The custom scope returns the selected component's full definition id, interface bits
			// included.
			return componentSelection.getSelectionModel().getSelectedItem().definition.id;
		}

		@Override
		public String validate(String name, Node node) {
			return null;
		}

	},

	TEXT {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			TextField field = new TextField();
			field.setPromptText("Enter text...");

			if (value != null) {
				field.setText(value.toString());
			}

			field.textProperty().addListener(e -> {
				onValueChange.run();
			});

			return field;
		}

		@Override
		public Object readValue(Node node) {
			return ((TextField) node).getText();
		}

		@Override
		public String validate(String name, Node node) {
			// Only null is rejected; empty text is valid.
			if (((TextField) node).getText() == null) {
				return name + " can't be null.";
			}

			return null;
		}

	},

	NUMBER {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			TextField field = new TextField();
			field.setPromptText("Enter a number...");

			if (value != null) {
				field.setText(value.toString());
			}

			field.textProperty().addListener(e -> {
				onValueChange.run();
			});

			return field;
		}

		@Override
		public Object readValue(Node node) {
			// Throws NumberFormatException for non-numeric text, which validate reports first.
			return Integer.parseInt(((TextField) node).getText());
		}

		@Override
		public String validate(String name, Node node) {
			// The checks run null, then empty, then numeric, so each message names the first
			// problem.
			String text = ((TextField) node).getText();

			if (text == null) {
				return name + " can't be null.";
			}

			if (text.isEmpty()) {
				return name + " can't be empty.";
			}

			try {
				Integer.parseInt(text);
			} catch (NumberFormatException e) {
				return name + " must be a number.";
			}

			return null;
		}

	},

	BOOLEAN {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			CheckBox checkBox = new CheckBox();

			if (value != null) {
				// Stored as 1 for checked; any other int shows unchecked.
				checkBox.setSelected((int) value == 1);
			}

			checkBox.selectedProperty().addListener(e -> {
				onValueChange.run();
			});

			return checkBox;
		}

		@Override
		public Object readValue(Node node) {
			CheckBox checkBox = (CheckBox) node;

			return checkBox.isSelected() ? 1 : 0;
		}

		@Override
		public String validate(String name, Node node) {
			return null;
		}

	},

	COLOR_PICKER {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			// The value is read as 0xRRGGBB: 0x3366FF gives r 51, g 102, b 255; null gives black.
			int colour = value == null ? 0 : (int) value;

			int r = (colour >> 16) & 0xFF;
			int g = (colour >> 8) & 0xFF;
			int b = colour & 0xFF;

			ColorPicker picker = new ColorPicker(Color.rgb(r, g, b));

			picker.valueProperty().addListener(e -> {
				onValueChange.run();
			});

			return picker;
		}

		@Override
		public Object readValue(Node node) {
			ColorPicker picker = (ColorPicker) node;

			Color colour = picker.getValue();

			// Each channel from 0.0 to 1.0 is scaled to 0 to 255 and truncated, then packed back
			// as 0xRRGGBB.
			return (int) (((int) (colour.getRed() * 255) << 16) + ((int) (colour.getGreen() * 255) << 8) + colour.getBlue() * 255);
		}

		@Override
		public String validate(String name, Node node) {
			return null;
		}

	},

	SLIDER {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			// The range is 0 to 255; readValue truncates the slider's double to an int.
			Slider slider = new Slider(0, 255, value == null ? 0 : (int) value);

			slider.valueProperty().addListener(e -> {
				onValueChange.run();
			});

			return slider;
		}

		@Override
		public Object readValue(Node node) {
			return (int) ((Slider) node).getValue();
		}

		@Override
		public String validate(String name, Node node) {
			return null;
		}

	},

	SPRITE {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			// Covers the whole int range; the editor's UP and DOWN keys step the value by one.
			Spinner<Integer> spinner = new Spinner<Integer>(Integer.MIN_VALUE, Integer.MAX_VALUE, value == null ? 0 : (int) value);
			spinner.setEditable(true);

			spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
				onValueChange.run();
			});

			spinner.getEditor().setOnKeyPressed(event -> {
				switch (event.getCode()) {
				case UP:
					spinner.increment(1);
					break;
				case DOWN:
					spinner.decrement(1);
					break;
				}
			});

			HBox node = new HBox();

			Button pickerButton = new Button("...");

			// The picker window calls back with the chosen sprite id, which is put into the
			// spinner and reported.
			pickerButton.setOnAction(e -> {

				new SpritePickerWindow((Integer spriteId) -> {
					spinner.getValueFactory().setValue(spriteId);
					onValueChange.run();
					return null;
				});

			});

			node.getChildren().add(spinner);
			node.getChildren().add(pickerButton);

			return node;
		}

		@Override
		public Object readValue(Node node) {
			HBox box = (HBox) node;
			// Returns the spinner's value from the first child of the box.
			return ((Spinner) box.getChildren().get(0)).getValueFactory().getValue();
		}

		@Override
		public String validate(String name, Node node) {
			return null;
		}

	},

	MODEL {

		@Override
		public Node createControl(Object value, Runnable onValueChange) {
			// Same control as SPRITE, but the button opens a WindowLauncher that calls back with a
			// model id.
			Spinner<Integer> spinner = new Spinner<Integer>(Integer.MIN_VALUE, Integer.MAX_VALUE, value == null ? 0 : (int) value);
			spinner.setEditable(true);

			spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
				onValueChange.run();
			});

			spinner.getEditor().setOnKeyPressed(event -> {
				switch (event.getCode()) {
				case UP:
					spinner.increment(1);
					break;
				case DOWN:
					spinner.decrement(1);
					break;
				}
			});

			HBox node = new HBox();

			Button pickerButton = new Button("...");

			pickerButton.setOnAction(e -> {

				new WindowLauncher((Integer modelId) -> {
					spinner.getValueFactory().setValue(modelId);
					onValueChange.run();
					return null;
				});

			});

			node.getChildren().add(spinner);
			node.getChildren().add(pickerButton);

			return node;
		}

		@Override
		public Object readValue(Node node) {
			HBox box = (HBox) node;
			return ((Spinner) box.getChildren().get(0)).getValueFactory().getValue();
		}

		@Override
		public String validate(String name, Node node) {
			return null;
		}

	};

	/**
	 * value is the stored value or null; onValueChange runs whenever the user edits the control.
	 */
	public abstract Node createControl(Object value, Runnable onValueChange);

	public abstract Object readValue(Node node);

	/**
	 * Returns null when the control's content is acceptable, otherwise a message that starts with
	 * name.
	 */
	public abstract String validate(String name, Node node);

}
