package unnamed;

import etc.ComponentEventsController;

import javafx.scene.control.ListCell;

/**
 * A cell of the event list: the event's name, followed by the name of the script bound to it when
 * the component holds one for that event.
 */
public final class EventCell extends ListCell<FieldEntry> {

	private final ComponentEventsController controller;

	public EventCell(ComponentEventsController controller) {
		this.controller = controller;
	}

	@Override
	protected void updateItem(FieldEntry item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so an emptied cell has to drop the text of its last event.
		if (empty || item == null) {
			setText(null);
			return;
		}
		String text = item.name;
		try {
			Object[] parameters;
			item.field.setAccessible(true);
			// Slot 0 of a bound event holds the script id, as the controller writes it.
			if (controller.component != null
					&& (parameters = (Object[]) item.field.get(controller.component.definition)) != null
					&& parameters.length > 0 && parameters[0] instanceof Integer) {
				Script script = controller.findScriptById((Integer) parameters[0]);
				// An id that matches no known script still shows, as "script <id>".
				text += " (" + (script == null ? "script " + parameters[0] : script.name) + ")";
			}
		} catch (IllegalAccessException e) {
			// A field that cannot be read leaves just the event name.
			e.printStackTrace();
		}
		setText(text);
	}

}
