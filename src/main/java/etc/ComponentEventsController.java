/*
 * Lets the user attach a script to each event listener of a component definition and fill in its
 * arguments. initialize loads the script list and fills the event list with reflected
 * ComponentDefinition fields. It then wires two listeners: choosing an event selects the script
 * whose id is stored in that field, and choosing a script rebuilds the argument editors in
 * gridPane and calls applyScript. applyScript validates the editors and, when they pass, writes an
 * Object array back into the field: the script id followed by the argument values.
 */
package etc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;

import com.google.gson.Gson;

import unnamed.ComponentDefinition;
import unnamed.Component;
import unnamed.DefinitionCache;
import unnamed.EventCell;
import unnamed.FieldEntry;
import unnamed.InterfaceTools;
import unnamed.Parameter;
import unnamed.Script;

public class ComponentEventsController implements Initializable {
	@FXML public ListView<FieldEntry> eventList;
	@FXML private BorderPane scriptPane;
	@FXML private ComboBox<Script> scriptComboBox;
	@FXML private GridPane gridPane;
	@FXML private Button closeButton;
	@FXML private Label errorLabel;

	/**
	 * Only its definition is used, and it is read and written through the chosen event's field, so
	 * this must be set before any event is selected.
	 */
	public Component component;
	/**
	 * Entry meaning no listener; both listeners and applyScript compare against it by identity,
	 * and choosing it stores null in the field.
	 */
	private static final Script noScript = new Script("None", (byte) 0);
	/**
	 * Shared parser used by loadScripts.
	 */
	private static final Gson gson = new Gson();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		try {
			DefinitionCache repository = Main.controller.cache;
			Script[] scripts;
			// A failed load has already been shown to the user by loadScripts, and it leaves the
			// dialog unwired: no events, no listeners and no close action.
			if ((scripts = loadScripts(repository.isOsrs())) == null)
				return;
			scriptComboBox.getItems().add(noScript);
			scriptComboBox.getItems().addAll(scripts);
			// List.sort is stable, so noScript, added first, stays ahead of any script also
			// numbered 0.
			scriptComboBox.getItems().sort(Comparator.comparingInt(Script::getId));
			
			Class<?> definitionClass = ComponentDefinition.class;

			// Each entry pairs a display name with the reflected field it edits; a missing field
			// name throws NoSuchFieldException, which the outer catch only prints, leaving the
			// list partly filled and the listeners unset.
			eventList.getItems().add(new FieldEntry("Load", definitionClass.getDeclaredField("onLoadListener")));
			eventList.getItems().add(new FieldEntry("Mouse hover", 	definitionClass.getDeclaredField("onMouseOverListener")));
			eventList.getItems().add(new FieldEntry("Mouse leave", 	definitionClass.getDeclaredField("onMouseLeaveListener")));
			eventList.getItems().add(new FieldEntry("Mouse move", 	definitionClass.getDeclaredField("onMouseRepeatListener")));
			eventList.getItems().add(new FieldEntry("Mouse click", 	definitionClass.getDeclaredField("onClickListener")));
			eventList.getItems().add(new FieldEntry("Mouse press", 	definitionClass.getDeclaredField("onClickRepeatListener")));
			eventList.getItems().add(new FieldEntry("Mouse release", 	definitionClass.getDeclaredField("onReleaseListener")));
			eventList.getItems().add(new FieldEntry("Context menu option click", definitionClass.getDeclaredField("onOpListener")));
			eventList.getItems().add(new FieldEntry("Drag start", 	definitionClass.getDeclaredField("onDragListener")));
			eventList.getItems().add(new FieldEntry("Dragging", 	definitionClass.getDeclaredField("onHoldListener")));
			eventList.getItems().add(new FieldEntry("Drag complete", 	definitionClass.getDeclaredField("onDragCompleteListener")));
			eventList.getItems().add(new FieldEntry("Scroll", 		definitionClass.getDeclaredField("onScrollWheelListener")));
			eventList.getItems().add(new FieldEntry("Use", 			definitionClass.getDeclaredField("onTargetEnterListener")));
			eventList.getItems().add(new FieldEntry("Use on", 		definitionClass.getDeclaredField("onTargetLeaveListener")));
			// Some entries exist only outside the OSRS cache, so the list differs by cache type.
			if (!repository.isOsrs())
				eventList.getItems().add(new FieldEntry("Item on item", 	definitionClass.getDeclaredField("itemOnItemScript")));
			eventList.getItems().add(new FieldEntry("Var change", 		definitionClass.getDeclaredField("onVarTransmitListener")));

			eventList.getItems().add(new FieldEntry("Inventory change", definitionClass.getDeclaredField("onInvTransmitListener")));
			eventList.getItems().add(new FieldEntry("Stats change", 	definitionClass.getDeclaredField("onStatTransmitListener")));
			if (!repository.isOsrs()) {
				eventList.getItems().add(new FieldEntry("CS2 var change", definitionClass.getDeclaredField("globalConfigChangedScript")));
				eventList.getItems().add(new FieldEntry("CS2 string change", definitionClass.getDeclaredField("globalStringChangedScript")));
			}
			eventList.getItems().add(new FieldEntry("Game loop", 	definitionClass.getDeclaredField("onTimerListener")));

			// Maps the stored listener onto the combo box; the field holds the script id at index
			// 0, followed by its arguments.
			eventList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				try {
					Field field;
					(field = newValue.field).setAccessible(true);

					Object[] parameters;
					// A null or empty array means no listener; index 0 holds the lowest id, which
					// is noScript as long as no script id is negative.
					if ((parameters = ((Object[]) field.get(component.definition))) == null || parameters.length == 0) {
						field.setAccessible(false);
						scriptComboBox.getSelectionModel().select(0);
						return;
					}

					Script script;
					// An id absent from the loaded scripts leaves the combo box on its previous
					// choice and the editors unchanged.
					if ((script = findScriptById((Integer) parameters[0])) == null) {
						field.setAccessible(false);
						return;
					}

					// Clearing first forces a change event even when the same script stays chosen,
					// so the editors are still rebuilt for the new event; the script listener
					// ignores the null that the clear produces.
					scriptComboBox.getSelectionModel().clearSelection();
					scriptComboBox.getSelectionModel().select(scriptComboBox.getItems().indexOf(script));
					field.setAccessible(false);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			});

			eventList.setCellFactory(listView -> new EventCell(this));

			// Rebuilds the argument editors for the chosen script and event, then stores the
			// result through applyScript.
			scriptComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

				if (newValue == null)
					return;

				FieldEntry event;
				if ((event = eventList.getSelectionModel().getSelectedItem()) == null)
					return;

				scriptPane.setVisible(true);
				Field field;
				(field = event.field).setAccessible(true);

				try {
					Object[] parameters = ((Object[]) field.get(component.definition));
					Script script = newValue;

					Field eventField;
					FieldEntry selectedItem;
					(eventField = (selectedItem = eventList.getSelectionModel().getSelectedItem()).field)
							.setAccessible(true);
					// Old editors are removed before any row is added, so findCellNode cannot find
					// a stale editor; row constraints are kept and reused.
					gridPane.getChildren().clear();

					if (script == noScript) {
						// Removes the listener; applyScript below writes null again.
						selectedItem.field.set(component.definition, null);

					} else {
						// stored values belong to another script
						if (parameters != null)
							if (script.getId() != (int) parameters[0])
								parameters = null;

						Parameter[] scriptParameters;
						// Each typed parameter i gets row i. Column 0 holds its name, and column 1
						// holds a small grid with the editor at (0,0) and the description at
						// (0,1). applyScript relies on this layout, and untyped parameters leave
						// their row empty.
						if ((scriptParameters = script.parameters) != null) {
							for (int i = 0; i < scriptParameters.length; i++) {
								Parameter parameter;
								if ((parameter = scriptParameters[i]).type != null) {
									GridPane pane;
									(pane = new GridPane()).setPadding(new Insets(21, 0, 0, 0));
									pane.setAlignment(Pos.CENTER_LEFT);

									// The editor starts from the stored argument at i + 1, just
									// past the id, or from null when no matching values exist; it
									// calls applyScript on each change.
									Node node = parameter.type.createControl(
											parameters == null ? null : parameters[i + 1],
											() -> applyScript());
									pane.add(node, 0, 0);

									Label label;
									(label = new Label(parameter.description)).setWrapText(true);
									pane.add(label, 0, 1);
									gridPane.addRow(i, new Node[0]);

									// Constraints survive grid clears, so one is added only when
									// this row has none yet; the min and max heights follow the
									// computed preferred height, and the row always grows.
									if (i >= gridPane.getRowConstraints().size()) {
										gridPane.getRowConstraints().add(
												new RowConstraints(
														Double.NEGATIVE_INFINITY, -1, Double.NEGATIVE_INFINITY,
														Priority.ALWAYS, VPos.CENTER, true));
									}

									gridPane.add(new Label(parameter.name), 0, i);
									GridPane.setMargin(pane, new Insets(2.5, 0, 2.5, 0));
									GridPane.setValignment(pane, VPos.CENTER);
									GridPane.setValignment(node, VPos.CENTER);
									gridPane.add(pane, 1, i);
								}
							}
						}
					}
					eventField.setAccessible(false);
					// Stores the state just built, so choosing a script alone saves it with the
					// editors' initial values once they validate.
					applyScript();

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				field.setAccessible(false);
			});

			// Closes without writing anything; edits were already stored by applyScript as they
			// happened.
			closeButton.setOnAction(event -> ((Stage) closeButton.getScene().getWindow()).close());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after each script choice and each editor change. It takes no arguments and reads the
	 * current selections instead, so both an event and a script must be selected.
	 */
	private void applyScript() {
		Script selectedItem = scriptComboBox.getSelectionModel().getSelectedItem();

		Field eventField;
		(eventField = (eventList.getSelectionModel().getSelectedItem()).field).setAccessible(true);

		String message = null;
		String result;
		// The labeled block sets result to the first validation message, to null when all pass, or
		// to an empty string when editors are missing.
		validation: {
			Parameter[] scriptParameters;
			if ((scriptParameters = selectedItem.parameters) != null) {
				for (int i = 0; i < scriptParameters.length; i++) {
					Parameter parameter;
					parameter = scriptParameters[i];
					// An untyped parameter has no editor to check, and no row either.
					if (parameter.type == null)
						continue;

					GridPane pane;
					// A missing cell means the rows are still being built; the empty result then
					// clears the error label and skips the write, which the last call after the
					// rows are built makes.
					if ((pane = (GridPane) findCellNode(i, 1, gridPane)) == null) {
						// editors are not built yet
						result = "";
						break validation;
					}

					// validate is given the parameter name and the editor at (0,0) of the row's
					// pane, and returns null for a valid value; the first failing parameter stops
					// the loop.
					if ((message = parameter.type.validate(parameter.name, findCellNode(0, 0, pane))) != null)
						break;
				}
			}
			eventField.setAccessible(false);

			result = message;
		}

		// if the error message isn't null
		if (result != null) {
			// A failed check only shows the message and leaves the stored field unchanged.
			errorLabel.setText(result);
			return;
		} else
			errorLabel.setText("");

		Script eventScript = scriptComboBox.getSelectionModel().getSelectedItem();
		Field field;
		(field = (eventList.getSelectionModel().getSelectedItem()).field).setAccessible(true);

		Parameter[] eventParameters = eventScript.parameters;
		Object[] params;
		// Example: for script id 5 with two typed parameters whose editors read 3 and 7, this
		// stores {5, 3, 7}; a script with no parameter array stores {5}.
		if (eventScript == noScript)
			params = null;
		else if (eventParameters != null) {
			// first entry is the script id, followed by the argument values
			(params = new Object[eventParameters.length + 1])[0] = eventScript.getId();
			for (int i = 0; i < eventParameters.length; i++) {
				Parameter parameter;
				// An untyped parameter has no editor, so its slot keeps 0: a listener can store
				// only ints and strings.
				params[(i + 1)] = 0;
				if ((parameter = eventParameters[i]).type != null) {
					GridPane pane;
					// If a row has no editor, its slot stays 0.
					if ((pane = (GridPane) findCellNode(i, 1, gridPane)) != null)
						params[(i + 1)] = parameter.type.readValue(findCellNode(0, 0, pane));
				}
			}
		} else
			params = new Object[] { eventScript.getId() };

		try {
			field.set(component.definition, params);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		field.setAccessible(false);
		// Redraws the cells so the event list shows the new value.
		eventList.refresh();
	}

	/**
	 * Returns the first child at the given row and column, or null. Every child must carry both
	 * indices, as nodes added with add(node, column, row) do.
	 */
	private static Node findCellNode(int row, int column, GridPane gridPane) {
		for (Node node : gridPane.getChildren()) {
			if (GridPane.getRowIndex(node).intValue() == row)
				if (GridPane.getColumnIndex(node).intValue() == column)
					return node;
		}
		return null;
	}
	/**
	 * Linear search over the combo box items, noScript included; returns the first script with
	 * this id, or null.
	 */
	public final Script findScriptById(int id) {
		for (Iterator<Script> iterator = (this.scriptComboBox.getItems()).iterator(); iterator.hasNext();) {
			Script script;
			if ((script = iterator.next()).getId() == id)
				return script;
		}
		return null;
	}

	/**
	 * Reads the script catalogue as JSON. With osrs true, it opens custom_cs2_osrs.json in the
	 * working directory if that file exists, otherwise the classpath resource /cs2_osrs.json;
	 * false uses the cs2_rs2 names instead. Any failure, including a missing resource, is shown to
	 * the user and returns null.
	 */
	public static Script[] loadScripts(boolean osrs) {
		String fileName = "cs2_" + (osrs ? "osrs" : "rs2") + ".json";
		File file = new File("custom_" + fileName);
		try (InputStream in = file.exists() 
					? new FileInputStream(file)
							: ComponentEventsController.class
							.getResourceAsStream("/" + fileName)) {
			return gson.fromJson(new InputStreamReader(in), Script[].class);
		} catch (Exception e) {
			InterfaceTools.showException(e);
		}
		return null;
	}

}
