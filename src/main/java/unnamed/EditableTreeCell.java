/*
 * A tree table value cell for rows holding name/value Pairs, where arrays and integer-keyed maps
 * appear as parent rows with one child row per element. updateItem sorts each row into one of
 * three kinds: collection rows get an Add index menu and can't be edited, element rows get a
 * Remove index menu, and plain rows show the Pair's editor Region if it has one. Adding or
 * removing an element yields the parent's new collection, or null once the last element is gone,
 * which is stored in the parent Pair, handed to ArrayConverter.populateTree and re-expanded.
 * Editing runs startEdit, then a text field, then commitEdit, which parses the text by type and
 * reports parse failures in an error dialog.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public final class EditableTreeCell extends TextFieldTreeTableCell<Pair<String,Object>,Object> {

	/**
	 * The same two items are reused by every context menu this cell builds, so their actions are
	 * wired once in the constructor.
	 */
	private final MenuItem addIndexItem = new MenuItem("Add index"), removeIndexItem = new MenuItem("Remove index");
	/**
	 * Single-element arrays passed to the ContextMenu constructor in updateItem, which wraps the
	 * shared item in a fresh menu on each update.
	 */
	private final MenuItem addIndexMenu[] = new MenuItem[]{addIndexItem}, removeIndexMenu[] = new MenuItem[]{removeIndexItem};
	/**
	 * Serves as the cell's converter and also renders the text put into the edit field and
	 * restored on cancel.
	 */
	private ValueFormatter formatter = new ValueFormatter();

	/** Constructor that assigns actions to each index menu item */
	public EditableTreeCell(TreeTableColumn<Pair<String,Object>,Object> column) {
		// Values of every type are shown through the formatter; the default converter casts to String.
		setConverter(formatter);
		// Handles the Add index option on collection items
		addIndexItem.setOnAction(e ->
		{
			// Obtain relevant cached values
			TreeItem<Pair<String,Object>> pairTreeItem = super.getTreeTableRow().getTreeItem(), pairAsParent = pairTreeItem;
			// The Pair of the collection row whose menu was used; its type decides which kind of
			// collection is built.
			Pair<String,Object> pair = pairTreeItem.getValue();
			Class<?> type = pair.type;
			Object array = null;
			// A null value means the collection doesn't exist yet, so a new one with a placeholder
			// is created instead of appending.
			boolean isEmpty = pair.value == null;

			// For an existing collection, ArrayConverter produces the collection with a default
			// element added, and that result replaces the Pair's value below.
			if (!isEmpty)
				array = ArrayConverter.appendDefaultElement(pair);
			else {
				// Otherwise, instantiate a new array
				// Each new array starts with a single placeholder element so the row gets one
				// child to edit.
				if (type == String[].class)
					array = new String[]{"string"};
				else if (type == int[].class)
					array = new int[]{-1};
				else if (type == byte[].class)
					array = new byte[]{-1};
				else if (type == short[].class)
					array = new short[]{-1};
				else if (type == float[].class)
					array = new float[]{-1};
				else if (type == double[].class)
					array = new double[]{-1};
				else if (type == boolean[].class)
					array = new boolean[]{false};
				else if (type == char[].class)
					array = new char[]{'A'};
				else if (type == Object[].class)
					array = new Object[]{"string"};
				else if (Map.class.isAssignableFrom(type)) {
					// Keys are Integers because element rows are named "Key n" and removal and
					// commit parse n back to an int key.
					HashMap<Integer,Object> map = new HashMap<>();
					map.put(1, "A new string");
					array = map;
				}
			}

			// Ignore this action when no collection was produced
			if (array != null) {
				// The new collection is written both to the field and through setValue before and
				// after the children are rebuilt from it.
				pair.value = array;
				ArrayConverter.populateTree(pairAsParent, array);
				pairAsParent.getValue().setValue(array);

				// A new collection is simply expanded; an existing one is collapsed and expanded again to refresh its children
				if (isEmpty) {
					pairAsParent.setExpanded(true);
				} else {
					pairAsParent.setExpanded(false);
					// Re-expansion is deferred to a later pulse so the tree handles the collapse
					// first and then shows the rebuilt children.
					Platform.runLater(() -> pairAsParent.setExpanded(true));
				}
			}
		});

		// Handles the remove index option on index items
		removeIndexItem.setOnAction(e ->
		{
			// Obtain relevant cached values
			TreeItem<Pair<String,Object>> pairAsChild = getTreeTableRow().getTreeItem(), pairAsParent = pairAsChild.getParent();
			// The child is the element row the menu belongs to; its parent holds the collection
			// that is shrunk.
			Pair<String,Object> pairAsChildValue = pairAsChild.getValue(), pairAsParentValue = pairAsChild.getParent().getValue();
			// The index comes from the row name with its prefix removed, e.g. "Index 2" gives 2
			// and "Key 5" gives 5.
			int index = Integer.parseInt(pairAsChildValue.name.replace("Index ", "").replace("Key ", ""));
			// The parent's declared type selects the branch; if it matches none, array stays null.
			Class<?> type = pairAsParentValue.type;
			Object array = null;

			if (type == String[].class) {
				String typedArray[] = (String[])pairAsParentValue.value;
				// Each array branch copies every element except the one at index into an array one
				// shorter, e.g. {a, b, c} minus index 1 gives {a, c}.
				String newArray[] = new String[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						// Copy every element except the removed one
						newArray[newPointer++] = typedArray[i];
					}
				}
				
				// Removing the last element leaves a zero-length array, which is stored as null so
				// the parent returns to the empty state and a later Add index builds a fresh
				// placeholder collection.
				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == int[].class) {
				int typedArray[] = (int[])pairAsParentValue.value;
				int newArray[] = new int[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == byte[].class) {
				byte typedArray[] = (byte[])pairAsParentValue.value;
				byte newArray[] = new byte[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == short[].class) {
				short typedArray[] = (short[])pairAsParentValue.value;
				short newArray[] = new short[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == float[].class) {
				float typedArray[] = (float[])pairAsParentValue.value;
				float newArray[] = new float[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == double[].class) {
				double typedArray[] = (double[])pairAsParentValue.value;
				double newArray[] = new double[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == boolean[].class) {
				boolean typedArray[] = (boolean[])pairAsParentValue.value;
				boolean newArray[] = new boolean[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == char[].class) {
				char typedArray[] = (char[])pairAsParentValue.value;
				char newArray[] = new char[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (type == Object[].class) {
				Object typedArray[] = (Object[])pairAsParentValue.value;
				Object newArray[] = new Object[typedArray.length - 1];
				int newPointer = 0;

				for (int i = 0; i < typedArray.length; i++) {
					if (i != index) {
						newArray[newPointer++] = typedArray[i];
					}
				}

				array = newArray.length == 0 ? null : newArray;
			}
			else if (Map.class.isAssignableFrom(type)) {
				Map map = (Map)pairAsParentValue.value;
				// The key is boxed to Integer so it equals the Integer keys the map was filled
				// with; the map is changed in place.
				map.remove(Integer.valueOf(index));

				// An emptied map is also stored as null, matching the array branches.
				array = map.isEmpty() ? null : map;
			}

			// The result, possibly null, replaces the parent's value before its children are
			// rebuilt.
			pairAsParent.getValue().value = array;
			ArrayConverter.populateTree(pairAsParent, array);
			pairAsParent.getValue().setValue(array);

			// Collapse now and re-expand later so the tree redraws the parent's rebuilt child
			// rows.
			pairAsParent.setExpanded(false);
			Platform.runLater(() -> pairAsParent.setExpanded(true));
		});
	}

	@Override
	public final void startEdit() {
		// The row's tree item supplies the Pair whose type decides the input filter.
		TreeItem<Pair<String,Object>> treeItem = getTreeTableRow().getTreeItem();
		// Empty cells, rows with children, and cells that updateItem marked not editable
		// (collection rows and rows showing an editor Region) never enter edit mode.
		if (isEmpty() || !treeItem.getChildren().isEmpty() || !isEditable())
			return;

		super.startEdit();
		// A new text field is made for each edit, seeded with the formatter's text for the current
		// item.
		TextField textField = new TextField(formatter.toString(super.getItem()));
		// The minimum width leaves room for the graphic text gap on both sides.
		textField.setMinWidth(getWidth() - getGraphicTextGap() * 2);

		// Commits the edit when the enter key is pressed
		textField.setOnKeyPressed(e ->
		{
			// Enter commits the raw text; parsing and type checks happen in commitEdit.
			if (e.getCode() == KeyCode.ENTER)
				commitEdit(textField.getText());
		});

		// Allows only numbers for numeric types
		{
			// The filter is chosen by the type of the edited row's own Pair.
			Class<?> type = treeItem.getValue().type;
			// The filter checks only the inserted text: digits and a minus sign, and a decimal point
			// for float and double; the commit parse rejects a misplaced one.
			if (type == int.class | type == byte.class | type == double.class | type == short.class | type == float.class | type == long.class) {
				// Only float and double also allow a decimal point; long is filtered as an integer
				// type.
				String allowed = type == double.class | type == float.class ? "[0-9.-]*" : "[0-9-]*";
				UnaryOperator<TextFormatter.Change> filter = change ->
				{
					// getText is only the inserted text, so deletions (empty text) always pass;
					// typing "a" or pasting "1.5" into an int field is rejected.
					String newText = change.getText();
					if (newText.matches(allowed)) {
						return change;
					}
					// Returning null vetoes the change, leaving the field's text as it was.
					return null;
				};
				textField.setTextFormatter(new TextFormatter<Object>(filter));
			}
		}

		// The cell's text is cleared and the text field shown as its graphic, with focus, until
		// commit or cancel.
		setText(null);
		setGraphic(textField);
		textField.requestFocus();
	}

	@Override
	public final void commitEdit(Object x) {
		// The edited row and its parent are both read; the parent's type tells whether the row is
		// an element of a collection.
		TreeItem<Pair<String,Object>> pairAsElement = getTreeTableRow().getTreeItem(), pairAsArray = pairAsElement.getParent();
		Pair<String,Object> entry = pairAsElement.getValue();
		try {
			// Handling collection item
			if (pairAsArray.getValue().type != null && (pairAsArray.getValue().type.isArray() || Map.class.isAssignableFrom(pairAsArray.getValue().type))) {
				Object array = pairAsArray.getValue().value;
				Class<?> type = pairAsArray.getValue().type;
				Object added = null;

				if (type == String[].class) {
					String typedArray[] = (String[])array;

					// Each array branch parses the slot from "Index n" and assigns in place, e.g.
					// row "Index 3" with text "42" in an int[] sets element 3 to 42, and keeps the
					// boxed value as added.
					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = x.toString();
					array = typedArray;
				}
				else if (type == int[].class) {
					int typedArray[] = (int[])array;

					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = Integer.parseInt(x.toString());
					array = typedArray;
				}
				else if (type == byte[].class) {
					byte typedArray[] = (byte[])array;

					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = Byte.parseByte(x.toString());
					array = typedArray;
				}
				else if (type == short[].class) {
					short typedArray[] = (short[])array;

					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = Short.parseShort(x.toString());
					array = typedArray;
				}
				else if (type == float[].class) {
					float typedArray[] = (float[])array;

					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = Float.parseFloat(x.toString());
					array = typedArray;
				}
				else if (type == double[].class) {
					double typedArray[] = (double[])array;

					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = Double.parseDouble(x.toString());
					array = typedArray;
				}
				else if (type == boolean[].class) {
					boolean typedArray[] = (boolean[])array;

					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = Boolean.parseBoolean(x.toString());
					array = typedArray;
				}
				else if (type == char[].class) {
					char typedArray[] = (char[])array;

					// Only the first character is kept; empty input throws
					// StringIndexOutOfBoundsException, which the catch below reports.
					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = x.toString().charAt(0);
					array = typedArray;
				}
				else if (type == Object[].class) {
					Object typedArray[] = (Object[])array;

					added = typedArray[Integer.parseInt(entry.name.replace("Index ", ""))] = x;
					array = typedArray;
				}
				else if (Map.class.isAssignableFrom(type)) {
					Map map = (Map)array;

					// Map elements are keyed by the int parsed from "Key n"; the text is stored as
					// entered, without conversion.
					map.put(Integer.parseInt(entry.name.replace("Key ", "")), x);
					added = x;
					array = map;
				}

				// The parent's Pair gets the collection that was changed in place, and the
				// element's Pair gets the new element value.
				pairAsArray.getValue().setValue(array);
				entry.setValue(added);
			}
			// Just assigning a new value to a single value
			else {
				// A plain row is parsed by its own declared type; a type outside the listed ones
				// leaves y null.
				Class<?> type = pairAsElement.getValue().type;
				Object y = null;

				if (type == String.class)
					y = x.toString();
				else if (type == int.class)
					y = Integer.parseInt(x.toString());
				else if (type == byte.class)
					y = Byte.parseByte(x.toString());
				else if (type == short.class)
					y = Short.parseShort(x.toString());
				else if (type == long.class)
					y = Long.parseLong(x.toString());
				else if (type == float.class)
					y = Float.parseFloat(x.toString());
				else if (type == double.class)
					y = Double.parseDouble(x.toString());
				else if (type == boolean.class)
					y = Boolean.parseBoolean(x.toString());
				else if (type == char.class)
					y = x.toString().charAt(0);

				entry.setValue(y);
			}
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			// The dialog is shown later on the FX thread so commitEdit can cancel the edit and
			// return at once.
			Platform.runLater(() ->
			{
				// Creates an alert showing the stacktrace for the given exception
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Failed to edit cell");
				// Empty input in a char slot also lands here, though the header speaks only of
				// numbers.
				alert.setHeaderText("The string you entered could not be converted to a number.");
				alert.setContentText("See the stacktrace for more information.");

				// Stores the trace for the given exception into a string
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String exceptionText = sw.toString();

				Label label = new Label("The exception stacktrace was:");

				// Creates a text area for the stacktrace
				TextArea textArea = new TextArea(exceptionText);
				textArea.setEditable(false);
				textArea.setWrapText(true);

				textArea.setPrefWidth(600);
				textArea.setPrefHeight(200);
				textArea.setMaxWidth(Double.MAX_VALUE);
				textArea.setMaxHeight(Double.MAX_VALUE);
				GridPane.setVgrow(textArea, Priority.ALWAYS);
				GridPane.setHgrow(textArea, Priority.ALWAYS);

				// Displays the text area within an expandable section of the dialog pane
				GridPane expContent = new GridPane();
				expContent.setMaxWidth(Double.MAX_VALUE);
				expContent.add(label, 0, 0);
				expContent.add(textArea, 0, 1);
				alert.getDialogPane().setExpandableContent(expContent);
				alert.getDialogPane().setPrefWidth(650);

				alert.showAndWait();
			});

			// A failed parse cancels the edit, so the cell keeps its old value and
			// super.commitEdit is skipped.
			cancelEdit();
			return;
		}
		// Only reached when every parse succeeded, after the Pairs have already been updated.
		super.commitEdit(x);
	}

	@Override
	public final void cancelEdit() {
		super.cancelEdit();
		// The text field from startEdit is dropped and the formatter's text for the current item
		// is shown again.
		setText(formatter.toString(getItem()));
		setGraphic(null);
	}

	@Override
	public final void updateItem(Object item, boolean empty) {
		super.updateItem(item, empty);

		// The row's tree item may be null for an empty row; every branch below handles that.
		TreeItem<Pair<String,Object>> treeItem = getTreeTableRow().getTreeItem();

		// Collections get the add index menu and can't be edited directly
		if (isCollection(treeItem)) {
			// Collection rows can only gain elements through the menu; startEdit also refuses them
			// because they have children.
			setContextMenu(new ContextMenu(addIndexMenu));
			setEditable(false);
		}
		// Determines whether the item is an element of an array
		else if (isCollection(treeItem != null ? treeItem.getParent() : null)) {
			// An element's parent is a collection, so it gets the remove menu and stays editable.
			setContextMenu(new ContextMenu(removeIndexMenu));
			setEditable(true);
		}
		// Plain values show their graphic if they have one
		else if (treeItem != null && treeItem.getValue() != null) {
			setContextMenu(null);
			// A Pair with its own editor Region shows that control in place of text and disables
			// text editing.
			Region graphic = treeItem.getValue().editor;
			
			if (graphic != null) {
				setGraphic(graphic);
				setEditable(false);
				setText(null);
			} else {
				setGraphic(null);
				setEditable(true);
			}
		} else {
			// Rows without a tree item or Pair get no menu and no graphic.
			setContextMenu(null);
			setEditable(true);
			setGraphic(null);
		}
	}

	/**
	 * True when the item's Pair type is an array class or any Map type; null items are not
	 * collections.
	 */
	private static boolean isCollection(TreeItem<Pair<String,Object>> pair) {
		if (pair == null)
			return false;

		Class<?> type = pair.getValue().type;
		if (type != null && (type.isArray() || Map.class.isAssignableFrom(type)))
			return true;
		return false;
	}

}
