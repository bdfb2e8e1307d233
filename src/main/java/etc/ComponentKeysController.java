/*
 * Edits the key bindings of a component definition as a list of slots, each shown as an editable
 * tree of its fields. initialize picks the slot fields by cache revision, wires the buttons and
 * list handlers, then fills slotList from the definition's keyCodes, keyRepeats and keyModifiers.
 * Selecting a slot rebuilds the tree with one spinner per field, and committing an edit copies the
 * tree back into the slot. Save turns the list into the definition's arrays and closes the window;
 * nothing is written to the definition before that.
 */
package etc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.util.Callback;

import unnamed.ArrayConverter;
import unnamed.ComponentDefinition;
import unnamed.Component;
import unnamed.DefinitionCache;
import unnamed.EditableTreeCell;
import unnamed.EditorHint;
import unnamed.NameCellValueFactory;
import unnamed.Pair;
import unnamed.PropertyCellFactory;
import unnamed.ValueCellValueFactory;

public class ComponentKeysController implements Initializable {
	@FXML private ListView<KeySlot> slotList;

	@FXML private Button 
	destroyButton, initButton, saveButton;

	@FXML private TreeTableView<Pair<String, Object>> treeTable;
	@FXML private TreeTableColumn<Pair<String, Object>, String> propertyColumn;
	@FXML private TreeTableColumn<Pair<String, Object>, Object> valueColumn;
	/**
	 * Hidden root whose children are the fields of the selected slot.
	 */
	private final TreeItem<Pair<String, Object>> rootItem = new TreeItem<>(new Pair<>("Root", "Root"));

	/**
	 * Read as soon as initialize runs, so it must be set before the view loads.
	 */
	public Component component;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		DefinitionCache repository = Main.controller.cache;
		ComponentDefinition definition = component.definition;
		int revision = repository.getRevision();
		
		try {
			// From revision 562 on, each slot edits code, repeat and modifier; older caches edit
			// only the code.
			if (repository.getRevision() >= 562)
				slotFields = new Field[] {
					KeySlot.class.getDeclaredField("kb"),
					KeySlot.class.getDeclaredField("kc"),
					KeySlot.class.getDeclaredField("kd")};
			else
				slotFields = new Field[] {KeySlot.class.getDeclaredField("kb")};
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}

		if (revision >= 562)
			initButton.setText("Init");
		else
			initButton.setText("Add");
		
		treeTable.setShowRoot(false);
		treeTable.setRoot(rootItem);

		propertyColumn.setCellValueFactory(new NameCellValueFactory());
		propertyColumn.setCellFactory(PropertyCellFactory::new);
		// After an edit, a row is collapsed and expanded again on a later pulse so its children
		// are redrawn. That row is the edited row itself when its parent's pair has no type,
		// otherwise its parent.
		propertyColumn.setOnEditCommit(e -> {
			TreeTableColumn.CellEditEvent<Pair<String, ?>, ?> editEvent;
			TreeItem<Pair<String, ?>> treeItem;
			if ((editEvent = (TreeTableColumn.CellEditEvent) e).getRowValue().getParent().getValue()
					.type == null)
				treeItem = editEvent.getRowValue();
			else
				treeItem = editEvent.getRowValue().getParent();
			treeItem.setExpanded(false);
			Platform.runLater(() -> treeItem.setExpanded(true));
		});
		propertyColumn.prefWidthProperty()
		.bind(treeTable.widthProperty().divide(2));

		valueColumn.setCellValueFactory(new ValueCellValueFactory());
		valueColumn.setCellFactory(EditableTreeCell::new);
		// Same redraw as the property column.
		valueColumn.setOnEditCommit(e -> {
			TreeTableColumn.CellEditEvent<Pair<String, ?>, ?> editEvent;
			TreeItem<Pair<String, ?>> treeItem;
			if ((editEvent = (TreeTableColumn.CellEditEvent) e).getRowValue().getParent().getValue()
					.type == null)
				treeItem = editEvent.getRowValue();
			else
				treeItem = editEvent.getRowValue().getParent();
			treeItem.setExpanded(false);
			Platform.runLater(() -> treeItem.setExpanded(true));
		});
		valueColumn.prefWidthProperty()
		.bind(treeTable.widthProperty().divide(2).subtract(19));

		// Clears the list only; the definition keeps its keys until Save writes null.
		destroyButton.setOnAction(event -> {
			slotList.getItems().clear();
			rootItem.getChildren().clear();
		});

		// From revision 562 on, the list is replaced by a fixed set of empty slots: 11 from
		// revision 581, 10 before. Older caches append one empty slot per click.
		initButton.setOnAction(event -> {
			if (revision >= 562) {
				rootItem.getChildren().clear();
				slotList.getItems().clear();
				int length = revision >= 581 ? 11 : 10;
				for (int i = 0; i < length; i++)
					slotList.getItems().add(null);
			} else {
				slotList.getItems().add(null);
			}			

			slotList.refresh();
		});

		saveButton.setOnAction(event -> {
			ObservableList<KeySlot> items;
			// An empty list removes all key data.
			if ((items = slotList.getItems()).isEmpty()) {
				definition.keyCodes = null;
				definition.keyRepeats = null;
				definition.keyModifiers = null;
			} else {
				int length;
				byte[][] keyCodes = new byte[length = items.size()][];
				int[] keyRepeats = new int[length];
				byte[][] keyModifiers = new byte[length][];

				// Example at revision 562 or later: slots {code 5, repeat 2, modifier 1} and Empty
				// give keyCodes {{5}, null}, keyRepeats {2, 0} and keyModifiers {{1}, null}.
				if (revision >= 562) {
					for (int i = 0; i < length; i++) {
						KeySlot slot;
						if ((slot = items.get(i)) == null) {
							keyCodes[i] = null;
							keyModifiers[i] = null;
							continue;
						}
						keyCodes[i] = new byte[] {slot.kb};
						keyRepeats[i] = slot.kc;
						keyModifiers[i] = new byte[] {slot.kd};
					}
				} else {
					// Before revision 562 every code sits in row 0, one byte per slot, as they are
					// read back; an empty slot keeps code 0.
					keyCodes = new byte[1][length];
					for (int i = 0; i < length; i++) {
						KeySlot slot;
						if ((slot = items.get(i)) == null) {
							keyModifiers[i] = null;
							continue;
						}
						keyCodes[0][i] = slot.kb;
						keyRepeats[i] = slot.kc;
						keyModifiers[i] = new byte[] {slot.kd};
					}
				}

				// Repeats and modifiers are stored only from revision 562 on.
				definition.keyCodes = keyCodes;
				if (repository.getRevision() >= 562) {
					definition.keyRepeats = keyRepeats;
					definition.keyModifiers = keyModifiers;
				}
			}
			((Stage)saveButton.getScene().getWindow()).close();
		});

		// Empty rows show nothing, empty slots show Empty, and filled slots show their code.
		slotList.setCellFactory(new Callback<ListView<KeySlot>, ListCell<KeySlot>>() {
			@Override
			public final ListCell<KeySlot> call(ListView<KeySlot> param) {
				return new ListCell<KeySlot>() {
					@Override
					protected final void updateItem(KeySlot item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setText("");
						} else {
							if (item == null) {
								setText("Empty");
							} else {
								setText(item.toString());
							}
						}
					}
				};
			}
		});
		slotList.getSelectionModel().selectedIndexProperty().addListener(
				(obv, oldValue, newValue) -> {
					// -1 means nothing is selected, for example after the list items are replaced.
					if (newValue == null || newValue.intValue() == -1)
						return;

					KeySlot selected = slotList.getItems().get(newValue.intValue());
					// An empty slot is edited through a fresh copy of emptySlot, so the shared
					// template keeps its zeros; onCommit then puts the copy into the list.
					KeySlot slot = selected == null ? emptySlot.copy() : selected;

					rootItem.getChildren().clear();

					Field[] fields;
					Field field;

					try {
						int n = (fields = slotFields).length;
						for (int i = 0; i < n; ++i) {
							// skip static fields
							if (((field = fields[i]).getModifiers() & Modifier.STATIC) == 0) {
								field.setAccessible(true);
								TreeItem item;

								((Pair<String, Object>)(item = 
										new TreeItem<>(
												new Pair<String, Object>(
														field.getName(), field.get(slot))))
										.getValue()).type = field.getType();

								Spinner spinner;
								// The spinner spans the whole int range and starts from the
								// field's value parsed from its string form, which works for the
								// byte and int fields here.
								spinner = new Spinner(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.parseInt(((Pair<String, Object>)item.getValue()).value.toString()));

								spinner.setEditable(true);
								// Spinner changes go only into the pair; the slot changes when the
								// edit is committed.
								spinner.valueProperty().addListener((observable, oldValue1, newValue1) -> ((Pair) item.getValue()).setValue(newValue1));
								// Arrow keys in the editor step the value by one.
								spinner.getEditor().setOnKeyPressed(event -> {
									switch (event.getCode()) {
										case UP:   spinner.increment(1); break;
										case DOWN: spinner.decrement(1);
										default:
											break;
									}
								});

								((Pair) item.getValue()).editor = spinner;
								((Pair) item.getValue()).onCommit = () -> {
									// store an edited empty slot in the list
									if (slotList.getSelectionModel().getSelectedItem() == null)
										slotList.getItems().set(slotList.getSelectionModel().getSelectedIndex(), slot);

									// Copies the tree values into the slot, then redraws so the
									// list shows the new code.
									ArrayConverter.applyTreeToFields(slot, rootItem);
									slotList.refresh();
								};

								EditorHint annotation;
								// An EditorHint with a non-empty label gives the row a readable
								// name, such as Code instead of kb.
								if ((annotation = field.getAnnotation(EditorHint.class)) != null)
									if (!annotation.label().isEmpty())
										((Pair) item.getValue()).label = annotation.label();

								// Adds child rows for the value before the item joins the tree.
								ArrayConverter.populateTree(item, ((Pair) item.getValue()).value);
								rootItem.getChildren().add(item);
								field.setAccessible(false);
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				});

		// Delete removes the selected slot only before revision 562; later caches keep a fixed
		// slot count.
		slotList.setOnKeyPressed(event -> {
			if (revision >= 562)
				return;

			int index;
			if ((index = slotList.getSelectionModel().getSelectedIndex()) == -1)
				return;

			if (event.getCode() == KeyCode.DELETE) {
				this.slotList.getItems().remove(index);
				this.slotList.refresh();
				if (slotList.getItems().isEmpty())
					this.rootItem.getChildren().clear();
			}
		});
		
		// Loads the stored keys into the list, the reverse of Save.
		byte[][] keyCodes = (component.definition).keyCodes;

		slotList.getItems().clear();
		if (keyCodes != null) {
			// A non-null code row needs matching keyRepeats and keyModifiers entries; the first
			// byte of each code and modifier row becomes the slot.
			if (repository.getRevision() >= 562) {
				for (int i = 0; i < keyCodes.length; i++) {
					if (keyCodes[i] == null) {
						slotList.getItems().add(null);
					} else {
						slotList.getItems().add(
								new KeySlot(
										i,
										keyCodes[i][0], 
										definition.keyRepeats[i],
										definition.keyModifiers[i][0]));
					}
				}
			} else {
				// Older caches keep all codes in row 0, one per slot, with repeat and modifier 0.
				// For example, keyCodes {{5, 7}} gives slots Key code 5 and Key code 7, which Save
				// writes back as {{5, 7}}.
				for (int i = 0; i < keyCodes[0].length; i++) {
					slotList.getItems().add(
							new KeySlot(
									i,
									keyCodes[0][i], 
									0,
									(byte) 0));
				}
			}
		}
		

		slotList.refresh();
	}

	/**
	 * One key binding: kb is the code, kc the repeat and kd the modifier, as the constructor and
	 * the EditorHint labels show; index is only carried over by copy.
	 */
	static class KeySlot {
		private int index;
		@EditorHint(label = "Code")
		protected final byte kb;
		@EditorHint(label = "Repeat")
		protected final int kc;
		@EditorHint(label = "Modifier")
		protected final byte kd;

		public KeySlot(int index, byte code, int repeat, byte modifier) {
			this.index = index;
			this.kb = code;
			this.kc = repeat;
			this.kd = modifier;
		}

		public final KeySlot copy() {
			return new KeySlot(index, kb, kc, kd);
		}

		@Override
		public String toString() {
			return "Key code " + kb;
		}

		/**
		 * Returns copy rather than calling Object.clone, so Cloneable is not needed.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return this.copy();
		}
	}
	/**
	 * Template for empty slots; only copies of it enter the list.
	 */
	private static final KeySlot emptySlot = new KeySlot(-1, (byte) 0, 0, (byte) 0);
	/**
	 * Fields shown in the tree for each slot, chosen by revision in initialize before any slot can
	 * be selected.
	 */
	private Field[] slotFields;

}
