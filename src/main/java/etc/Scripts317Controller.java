package etc;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;

import unnamed.ArrayConverter;
import unnamed.ComponentDefinition;
import unnamed.FontMetrics;
import unnamed.InterfaceTools;
import unnamed.Pair;

/**
 * This class is the controller for the 317 scripts.
 * It serves as a script editor for the 317 interface definitions.
 */
public class Scripts317Controller implements Initializable {

	/**
	 * The {@link ComponentDefinition} to apply the instructions to when saving.
	 */
	private ComponentDefinition definition;

	/**
	 * The {@link TreeItem} that serves as the root of the {@link TreeTableView}.
	 */
	private TreeItem<Pair<String, Object>> rootItem = new TreeItem<>(new Pair<>("Root", "Root"));

	/**
	 * A {@link ListView listing} of the {@link Script}s of the
	 * interface.
	 */
	@FXML
	private ListView<Script> scriptsList;

	/**
	 * A {@link Button} to add a new empty script.
	 */
	@FXML
	private Button addScriptButton;

	/**
	 * A {@link Button} to remove the selected script.
	 */
	@FXML
	private Button removeScriptButton;

	/**
	 * A {@link BorderPane} holding the editor of the selected script; hidden
	 * when there are no scripts left.
	 */
	@FXML
	private BorderPane scriptPane;

	/**
	 * A {@link TextField} to let the user change the operator of the script.
	 */
	@FXML
	private TextField operatorField;

	/**
	 * A {@link TextField} to let the user change the default value of the script.
	 */
	@FXML
	private TextField defaultField;

	/**
	 * A {@link ListView} that holds the {@link Instruction}s of the script.
	 */
	@FXML
	private ListView<Instruction> instructionsList;

	/**
	 * A {@link Button} that adds an {@link Instruction} to the script.
	 */
	@FXML
	private Button addInstructionButton;

	/**
	 * A {@link Button} that removes an {@link Instruction} from the script.
	 */
	@FXML
	private Button removeInstructionButton;

	/**
	 * A {@link Button} that saves all scripts from the editor to the {@link
	 * ComponentDefinition}.
	 */
	@FXML
	private Button saveButton;

	/**
	 * The {@link TreeTableView} that holds the {@link InstructionParameter}s as rows.
	 */
	@FXML
	private TreeTableView<Pair<String, Object>> treeTable;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		treeTable.setShowRoot(false);
		treeTable.setRoot(rootItem);

		FontMetrics.setupPropertyColumns(treeTable);

		// Let's change the text fields to only accept digits
		TextField[] textFields = { operatorField, defaultField };
		for (int index = 0; index < textFields.length; index++) {
			final TextField field = textFields[index];
			field.textProperty().addListener((observable, oldValue, newValue) -> {
				// Removes every non-digit, which also rules out a minus sign, so operator and
				// default values typed here can never be negative.
				if (!newValue.matches("\\d*")) {
					field.setText(newValue.replaceAll("[^\\d]", ""));
				}
			});
		}

		// When the user enters a operator, let's change it!
		operatorField.textProperty().addListener((observable, oldValue, newValue) -> {
			Script selected = scriptsList.getSelectionModel().getSelectedItem();
			if (selected == null)
				return;
			// The digit filter has already run by the time this listener fires. An emptied field
			// counts as 0; a number larger than Integer.MAX_VALUE puts the last text back.
			try {
				selected.operator = newValue.isEmpty() ? 0 : Integer.parseInt(newValue);
			} catch (NumberFormatException e) {
				operatorField.setText(oldValue);
			}
		});

		// Same thing with default value...
		defaultField.textProperty().addListener((observable, oldValue, newValue) -> {
			Script selected = scriptsList.getSelectionModel().getSelectedItem();
			if (selected == null)
				return;
			try {
				selected.defaultValue = newValue.isEmpty() ? 0 : Integer.parseInt(newValue);
			} catch (NumberFormatException e) {
				defaultField.setText(oldValue);
			}
		});

		// When the user selects another script, let's set the item.
		scriptsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Clears the parameter rows of the previous script's instruction before anything else,
			// so stale rows are never shown for a new selection or for no selection.
			rootItem.getChildren().clear();
			if (newValue == null) {
				removeScriptButton.setDisable(true);
				removeInstructionButton.setDisable(true);
				// The editor is hidden only when the list is empty. A null selection while scripts
				// remain keeps the pane showing.
				if (scriptsList.getItems().size() == 0) {
					scriptPane.setVisible(false);
				}
				return;
			}
			// Setting the text fires the operator and default listeners. They write the same
			// values back into this newly selected script, because the selection has already
			// changed by then.
			operatorField.setText(newValue.operator + "");
			defaultField.setText(newValue.defaultValue + "");
			instructionsList.getItems().clear();
			instructionsList.getItems().addAll(newValue.instructions);
			scriptPane.setVisible(true);
			removeInstructionButton.setDisable(true);
			removeScriptButton.setDisable(false);
		});

		// When the user selects an instruction, let's list its parameters
		instructionsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {
				removeInstructionButton.setDisable(true);
				return;
			} else {
				removeInstructionButton.setDisable(false);
			}
			rootItem.getChildren().clear();
			try {
				for (InstructionParameter parameter : newValue.parameters) {
					Pair<String, Object> pair = new Pair<>(parameter.name, parameter.value);
					pair.type = int.class;
					// The initial value is the parameter's stored int, so a value outside 0..65534
					// is a problem: the spinner clamps it, and the listener below then writes the
					// clamped value back.
					Spinner<Integer> spinner = new Spinner<>(0, 65534, (Integer) pair.value);
					spinner.setEditable(true);
					// Writes every change straight into the live parameter as well as the row, so
					// a later save sees it without any further step.
					spinner.valueProperty().addListener((valueObservable, valueOld, valueNew) -> {
						pair.setValue(valueNew);
						parameter.value = valueNew;
					});
					// Gives the editable text field arrow-key stepping by one in each direction.
					spinner.getEditor().setOnKeyPressed(event -> {
						switch (event.getCode()) {
							case UP :
								spinner.increment(1);
								break;
							case DOWN :
								spinner.decrement(1);
								break;
							default :
								break;
						}
					});
					pair.editor = spinner;
					TreeItem<Pair<String, Object>> treeItem;
					ArrayConverter.populateTree(treeItem = new TreeItem<>(pair), pair.value);
					rootItem.getChildren().add(treeItem);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});

		// When the user clicks on addInstruction, ask for which instruction he wants to add
		addInstructionButton.setOnAction(event -> {
			Script selected = scriptsList.getSelectionModel().getSelectedItem();
			if (selected == null)
				return;

			Instruction[] choices = instructionTemplates;
			String content = "New instruction:";
			String headerText = "Choose a instruction to add";
			// Preselects the first template (break). Cancelling the dialog yields an empty
			// Optional, and nothing is added.
			ChoiceDialog<Instruction> dialog = new ChoiceDialog<>(choices[0], choices);
			dialog.setTitle("Choose instruction");
			dialog.setHeaderText(headerText);
			dialog.setContentText(content);

			Optional<Instruction> choice = dialog.showAndWait();
			Instruction selectedChoice = choice.orElse(null);
			if (selectedChoice == null)
				return;
			// Adds a copy of the chosen template, because the dialog hands back the shared
			// template itself. Editing it directly would change every later instruction of that
			// id.
			Instruction newInstruction = new Instruction(selectedChoice);
			selected.instructions.add(newInstruction);
			instructionsList.getItems().add(newInstruction);
		});

		// Remove the selected script
		removeScriptButton.setOnAction(event -> {
			int selectedIndex = scriptsList.getSelectionModel().getSelectedIndex();
			if (selectedIndex == -1)
				return;
			scriptsList.getItems().remove(selectedIndex);
		});

		// Add a script
		addScriptButton.setOnAction(event -> {
			// A new script starts with operator 0, default 0 and no instructions.
			scriptsList.getItems().add(new Script(0, 0, new int[] {  }));
		});

		// Remove an instruction
		removeInstructionButton.setOnAction(event -> {
			Instruction selectedItem = instructionsList.getSelectionModel().getSelectedItem();
			if (selectedItem == null)
				return;
			Script selected = scriptsList.getSelectionModel().getSelectedItem();
			if (selected == null)
				return;
			// Works by position rather than by object, so that the script's list and the view's
			// list lose the same entry. This relies on the view mirroring the script's
			// instructions in order.
			int indexOf = instructionsList.getItems().indexOf(selectedItem);
			selected.instructions.remove(indexOf);
			instructionsList.getItems().remove(indexOf);
		});

		// Save scripts
		saveButton.setOnAction(event -> {
			int length;
			// With no scripts left, all three arrays are set to null rather than empty.
			// loadDefinition treats a null scriptInstructions as having no scripts.
			if ((length = scriptsList.getItems().size()) == 0) {
				definition.scriptOperators = null;
				definition.scriptDefaults = null;
				definition.scriptInstructions = null;
			} else {
				// The three arrays are written by the same index as the script's position in the
				// list. That position is also what each script's toString shows.
				int[] operators = new int[length];
				int[] defaults = new int[length];
				int[][] instructions = new int[length][];
				for (int index = 0; index < length; index++) {
					Script script = scriptsList.getItems().get(index);
					operators[index] = script.operator;
					defaults[index] = script.defaultValue;
					List<Integer> parameters = new ArrayList<>(25);
					for (Instruction instruction : script.instructions) {
						parameters.add(instruction.id);
						for (InstructionParameter parameter : instruction.parameters) {
							parameters.add(parameter.value);
						}
					}
					// Flattens the script into the format the Script constructor reads: id, then
					// that instruction's parameter values in template order. Saving and reloading
					// therefore round-trips. varp with varp_id=300 followed by break gives [5,
					// 300, 0].
					instructions[index] = ArrayConverter.toIntArray(parameters.toArray(new Integer[0]));
				}
				// Set results
				definition.scriptOperators = operators;
				definition.scriptDefaults = defaults;
				definition.scriptInstructions = instructions;
			}
			InterfaceTools.showAlert(Alert.AlertType.INFORMATION,
					"Success",
					"Instructions saved.",
					"The instructions have been saved. Don't forget to save the interface.");
		});
	}


	/**
	 * Completely loads the scripts and instruction parameters of the given
	 * {@link ComponentDefinition}.
	 *
	 * @param definition The {@link ComponentDefinition} to load.
	 */
	public final void loadDefinition(ComponentDefinition definition) {
		this.definition = definition;
		int[][] instructions;
		// Nothing is listed when scriptInstructions is null, but the definition is still kept so
		// that save can write to it.
		if ((instructions = definition.scriptInstructions) == null) {
			return;
		}
		for (int index = 0; index < instructions.length; index++) {
			// The operator and default arrays are indexed in step with scriptInstructions, so each
			// must be at least as long as it. A null array falls back to 0 for every script.
			int operator = definition.scriptOperators == null ? 0 : definition.scriptOperators[index];
			int defaultValue = definition.scriptDefaults == null ? 0 : definition.scriptDefaults[index];
			Script script = new Script(operator,
					defaultValue,
					instructions[index]);
			scriptsList.getItems().add(script);
		}
	}

	/**
	 * An instruction parameter for a script.
	 */
	static final class InstructionParameter {
		/** The name of the parameter. */
		String name;
		/** The value of the parameter. */
		int value;

		/**
		 * Constructs a new {@link InstructionParameter}
		 * from an existing instance of the same type.
		 *
		 * @param duplicate The parameter to duplicate.
		 */
		public InstructionParameter(InstructionParameter duplicate) {
			this.name = duplicate.name;
			this.value = duplicate.value;
		}

		/**
		 * Constructs a new {@link InstructionParameter} with
		 * the given name and the value 0.
		 *
		 * @param name The name of the parameter.
		 */
		public InstructionParameter(String name) {
			// value is left at its int default of 0.
			this.name = name;
		}

		@Override
		public final String toString() {
			// Shown as name=value in the list and in the dialog.
			return name + "=" + value;
		}
	}

	/**
	 * An class representation of an instruction from an interface script.
	 */
	static final class Instruction {
		/**
		 * The id of the instruction.
		 */
		int id;

		/** The name of the instruction. */
		private String name;

		/** The parameters of the instruction. */
		InstructionParameter[] parameters;

		/**
		 * Constructs a new {@link Instruction} with the same type as the given
		 * instruction.
		 *
		 * @param duplicate The {@link Instruction} to duplicate.
		 */
		public Instruction(Instruction duplicate) {
			this.id = duplicate.id;
			this.name = duplicate.name;
			// A deep copy: each parameter is duplicated, so the name and value are independent of
			// the source instruction.
			this.parameters = new InstructionParameter[duplicate.parameters.length];
			for (int index = 0; index < parameters.length; index++) {
				this.parameters[index] = new InstructionParameter(duplicate.parameters[index]);
			}
		}

		/**
		 * Constructs a new {@link Instruction} with the given name and id.
		 *
		 * Same as {@link Instruction#Instruction(int, String, InstructionParameter[]) Instruction(id, name, new
		 * InstructionParameter[] { })}
		 *
		 * @param name The name of the instruction.
		 * @param id The id of the instruction.
		 */
		public Instruction(int id, String name) {
			this(id, name, new InstructionParameter[] { });
		}

		/**
		 * Constructs a new {@link Instruction} with the given name, id and
		 * array of {@link InstructionParameter}s.
		 *
		 * @param name The name of the instruction.
		 * @param id The id of the instruction.
		 * @param parameters The parameters of the instruction.
		 */
		public Instruction(int id, String name, InstructionParameter[] parameters) {
			this.name = name;
			this.id = id;
			this.parameters = parameters;
		}

		@Override
		public final String toString() {
			return name + " (instruction " + id + ")";
		}

	}

	/**
	 * An representation of an interface script.
	 */
	final class Script {

		/**
		 * The script operator.
		 */
		int operator;

		/**
		 * The script's default value.
		 */
		int defaultValue;

		/**
		 * A {@link List} of the instructions of the script.
		 */
		List<Instruction> instructions;

		private Scripts317Controller owner = Scripts317Controller.this;

		/**
		 * Constructs a new {@link Script}.
		 *
		 * @param operator The operator of the {@link Script}.
		 * @param defaultValue The default value of the {@link Script}.
		 * @param encodedInstructions The encoded instructions of the {@link Script}.
		 */
		Script(int operator, int defaultValue, int[] encodedInstructions) {
			this.operator = operator;
			this.defaultValue = defaultValue;
			this.instructions = new ArrayList<>(encodedInstructions.length);
			// The index is advanced while reading each instruction id and its parameters
			for (int index = 0; index < encodedInstructions.length;) {
				Instruction instruction;
				InstructionParameter[] parameters;
				int length;
				// Initialize the instruction
				instruction = new Instruction(instructionTemplates[encodedInstructions[index++]]);
				parameters = instruction.parameters;
				length = parameters.length;
				// Assign instruction parameters
				for (int parameter = 0; parameter < length; parameter++) {
					parameters[parameter].value = encodedInstructions[index++];
				}
				this.instructions.add(instruction);
			}
		}

		@Override
		public final String toString() {
			// The label is the script's current position in the list, so it shifts whenever an
			// earlier script is removed. It is -1 while the script is not in the list.
			return "Script " + owner.scriptsList.getItems().indexOf(this);
		}

	}

	/**
	 * An array containing a template instance of every instruction, indexed by id.
	 */
	private static final Instruction[] instructionTemplates = new Instruction[] {
			new Instruction(0, "break"),
			new Instruction(1, "current_lvl,", new InstructionParameter[] { new InstructionParameter("skill_id") }),
			new Instruction(2, "max_lvl", new InstructionParameter[] { new InstructionParameter("skill_id") }),
			new Instruction(3, "skill_exp", new InstructionParameter[] { new InstructionParameter("skill_id") }),
			new Instruction(4, "inv_count", new InstructionParameter[] {
					new InstructionParameter("component"),
					new InstructionParameter("item_id"),
			}),
			new Instruction(5, "varp", new InstructionParameter[] { new InstructionParameter("varp_id") }),
			new Instruction(6, "xp_for_lvl", new InstructionParameter[] { new InstructionParameter("skill_id") }),
			new Instruction(7, "scale_varp", new InstructionParameter[] { new InstructionParameter("varp_id") }),
			new Instruction(8, "combat_lvl"),
			new Instruction(9, "total_lvl"),
			new Instruction(10, "inv_contains", new InstructionParameter[] {
					new InstructionParameter("component"),
					new InstructionParameter("item_id"),
			}),
			new Instruction(11, "run_energy_visible"),
			new Instruction(12, "weight_visible"),
			new Instruction(13, "testbit_varp", new InstructionParameter[] {
					new InstructionParameter("varp_id"),
					new InstructionParameter("shift"),
			}),
			new Instruction(14, "varp_bit", new InstructionParameter[] { new InstructionParameter("varp_bit_id") }),
			new Instruction(15, "next_opcode_1"),
			new Instruction(16, "next_opcode_2"),
			new Instruction(17, "next_opcode_3"),
			new Instruction(18, "player_x"),
			new Instruction(19, "player_y"),
			new Instruction(20, "as_string", new InstructionParameter[] { new InstructionParameter("number") }),
	};

}
