/*
 * Edits custom client scripts in a JavaFX form. Picking a category loads that category's scripts
 * into a list, sorted by id, and picking a script fills the id and name fields and a parameter
 * table. Key releases, cell commits and parameter adds or removes all write straight into the
 * Script held in selectedScript, so the list items themselves carry the edits. Saving serializes
 * the whole list with Gson to a JSON file named after the category. All wiring happens in
 * initialize, whose last steps select the first category and hide the editor until a script is
 * chosen.
 */
package etc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import com.google.gson.Gson;

import unnamed.InterfaceTools;
import unnamed.Script;
import unnamed.Parameter;
import unnamed.ParameterType;

public class ScriptsEditorController implements Initializable {

    @FXML
    public ComboBox<String> scriptsCategory;

    @FXML
    private ListView<Script> scriptsList;

    @FXML
    private BorderPane contentPane;

    @FXML
    private TableView<Parameter> parameterTable;

    @FXML
    private TableColumn<Parameter, String> propertyNameColumn;

    @FXML
    private TableColumn<Parameter, ParameterType> propertyTypeColumn;

    @FXML
    private TableColumn<Parameter, String> propertyDescColumn;

    @FXML
    private TextField idField;

    @FXML
    private TextField nameField;

    @FXML
    private Button addParameterButton;

    @FXML
    private Button removeParameterButton;

    @FXML
    private MenuItem removeScriptButton;

    @FXML
    private Button saveButton;

    @FXML
    private Button addScriptButton;

    /**
     * The script shown in the editor, or null when none is selected; the field and parameter
     * handlers return early on null.
     */
    private Script selectedScript;
    /**
     * One Gson instance is shared by every controller of this class and is used only for saving.
     */
    private static final Gson gson = new Gson();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The item at index 0 is the one selected at the end of initialize, so RS2 scripts load
        // first.
        scriptsCategory.getItems().add("RS2");
        scriptsCategory.getItems().add("OSRS");

        // ID field
        UnaryOperator<TextFormatter.Change> filter = change -> {
            // change.getText() holds only the inserted text, so deletions (empty text) pass, and
            // any typed or pasted insert with a non-digit is rejected whole by returning null.
            String text = change.getText();
            if ( text.matches("[0-9]*") ) {
                return change;
            }
            return null;
        };
        this.idField.setTextFormatter(new TextFormatter<String>(filter));
        this.idField.setOnKeyReleased(e -> {
            if ( selectedScript == null ) return;
            // The formatter admits only digits; an emptied field counts as 0, and a value beyond
            // int range puts the stored id back.
            try {
                selectedScript.id = idField.getText().isEmpty() ? 0 : Integer.parseInt(idField.getText());
            } catch (NumberFormatException ex) {
                idField.setText(String.valueOf(selectedScript.id));
            }
        });

        // Name field
        this.nameField.setOnKeyReleased(e -> {
            if ( selectedScript == null ) return;
            selectedScript.name = this.nameField.getText();
        });

        // Category drop-down
        this.scriptsCategory.getSelectionModel().selectedItemProperty().addListener((obv, oldValue, newValue) -> {
            // The boolean asks for the OSRS scripts when true; a null result leaves the current
            // list as it was.
            Script[] scripts = ComponentEventsController.loadScripts(newValue.equals("OSRS"));
            if ( scripts == null ) return;
            this.scriptsList.getItems().clear();
            List<Script> list = Arrays.asList(scripts);
            // Arrays.asList is backed by the loaded array, so this sort reorders that array in
            // place; ids 5, 1, 3 end up listed as 1, 3, 5.
            list.sort(Comparator.comparingInt(Script::getId));
            this.scriptsList.getItems().addAll(list);
        });

        // Scripts list
        this.scriptsList.setCellFactory(new Callback<ListView<Script>, ListCell<Script>>() {
            @Override
            public final ListCell<Script> call(ListView<Script> param) {
                return new ListCell<Script>() {
                    @Override
                    protected final void updateItem(Script item, boolean empty) {
                        // Cells are reused, so empty or null rows must clear their text or they
                        // would keep an earlier script's name.
                        super.updateItem(item, empty);
                        if ( empty || item == null ) {
                            this.setText(null);
                            return;
                        }
                        this.setText(item.name);
                    }
                };
            }
        });
        this.scriptsList.getSelectionModel().selectedItemProperty().addListener((obv, oldValue, newValue) -> {
            this.selectedScript = newValue;
            if ( this.selectedScript == null ) {
                contentPane.setVisible(false);
            } else {
                this.contentPane.setVisible(true);
                // The remove button stays disabled until a parameter row is selected, since the
                // table is rebuilt below with no selection.
                this.removeParameterButton.setDisable(true);
                this.idField.setText(new StringBuilder().append(this.selectedScript.getId()).toString());
                this.nameField.setText(this.selectedScript.name);
                // The table is cleared before the null check, so a script without parameters shows
                // an empty table rather than the previous script's rows.
                this.parameterTable.getItems().clear();
                Parameter[] parameters = this.selectedScript.parameters;
                if ( parameters == null ) return;
                this.parameterTable.getItems().addAll(parameters);
            }
        });

        // Parameters tables

        this.parameterTable.getSelectionModel().selectedItemProperty().addListener((obv, oldV, newV) -> {
            // Keeps the remove button usable only while a row is selected.
            this.removeParameterButton.setDisable(newV == null);
        });

        // name
        this.propertyNameColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().name));
        this.propertyNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // Commits write into the table's selected item, which relies on the edited row being the
        // selected one; the wrapper holds a copy of the value, so the field itself is set here.
        this.propertyNameColumn.setOnEditCommit(e -> {
            parameterTable.getSelectionModel().getSelectedItem().name = e.getNewValue();
        });

        // type
        this.propertyTypeColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().type));
        // The drop-down offers every ParameterType constant.
        this.propertyTypeColumn.setCellFactory(ComboBoxTableCell.forTableColumn(ParameterType.values()));
        this.propertyTypeColumn.setOnEditCommit(e -> {
            parameterTable.getSelectionModel().getSelectedItem().type = e.getNewValue();
        });

        // desc
        this.propertyDescColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().description));
        this.propertyDescColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        this.propertyDescColumn.setOnEditCommit(e -> {
            parameterTable.getSelectionModel().getSelectedItem().description = e.getNewValue();
        });

        // Save scripts
        this.saveButton.setOnAction(event -> {
            // serialize the scripts to JSON; nulls are left out, so script fields that are null do
            // not appear in the file
            String json = gson.toJson(this.scriptsList.getItems().toArray());
            // the active scripts category is part of the file name
            String fileName = "custom_cs2_" + this.scriptsCategory.getSelectionModel().getSelectedItem().toLowerCase()+".json";
            // A selected "OSRS" category gives custom_cs2_osrs.json, resolved against the working
            // directory.
            try {
                File file = new File(fileName);
                // createNewFile is tried only when the file is missing; an existing file is
                // overwritten because FileWriter truncates it on open.
                if ( file.exists() || file.createNewFile() ) {
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                    writer.write(json);
                    writer.flush();
                    writer.close();
                    InterfaceTools.showInformation("Success", "Scripts saved.", "Your scripts have been saved.");
                } else {
                    InterfaceTools.showAlert(Alert.AlertType.ERROR, "Error", "Failed to create file.", "Couldn't create scripts file. Please try again later.");
                }
            } catch(Exception e) {
                // Any failure while creating or writing is printed and shown in an exception
                // dialog.
                e.printStackTrace();
                InterfaceTools.showException(e);
            }
        });

        this.addParameterButton.setOnAction(e -> {
            if ( this.selectedScript == null ) {
                return;
            }
            Parameter[] parameters = this.selectedScript.parameters;
            // New parameters are named after the current count, so a script with two parameters
            // gets arg2, typed TEXT with a placeholder description.
            Parameter newParameter = new Parameter( "arg"+( parameters == null ? 0 : parameters.length ), ParameterType.TEXT, "Enter some text." );
            if ( parameters == null ) {
                this.selectedScript.parameters = new Parameter[] { newParameter };
            } else {
                // Arrays have a fixed size, so copyOf makes a copy one slot longer and the new
                // parameter fills its last index.
                this.selectedScript.parameters = Arrays.copyOf(parameters, parameters.length + 1);
                this.selectedScript.parameters[parameters.length] = newParameter;
            }
            // The table is rebuilt from the script's array so its rows match the stored parameters
            // in order.
            this.parameterTable.getItems().clear();
            this.parameterTable.getItems().addAll(this.selectedScript.parameters);
            this.parameterTable.refresh();
        });

        this.removeParameterButton.setOnAction(e -> {
            if ( this.selectedScript == null ) {
                return;
            }
            List<Parameter> list = new ArrayList<>(Arrays.asList(this.selectedScript.parameters));
            // remove(Object) drops the first element equal to the selected row, and the script's
            // array is then replaced with the shortened copy.
            list.remove(this.parameterTable.getSelectionModel().getSelectedItem());
            this.selectedScript.parameters = list.toArray(new Parameter[0]);
            this.parameterTable.getItems().clear();
            this.parameterTable.getItems().addAll(list);
            this.parameterTable.refresh();
        });

        this.addScriptButton.setOnAction(e -> {
            // Selecting the new script fires the list selection listener, which shows the editor
            // and fills its fields; scrollTo brings the appended row into view.
            Script newScript = new Script("New script");
            this.scriptsList.getItems().add(newScript);
            this.scriptsList.getSelectionModel().select(newScript);
            this.scriptsList.scrollTo(scriptsList.getSelectionModel().getSelectedIndex());
        });

        this.removeScriptButton.setOnAction(e -> {
            int selected = this.scriptsList.getSelectionModel().getSelectedIndex();
            // An index of -1 means no script is selected.
            if ( selected == -1 ) return;
            this.scriptsList.getItems().remove(selected);
        });

        // This runs after every listener is attached, so selecting index 0 fires the category
        // listener and loads its scripts; the editor stays hidden until a script is picked.
        this.scriptsCategory.getSelectionModel().select(0);
        this.contentPane.setVisible(false);
    }

}
