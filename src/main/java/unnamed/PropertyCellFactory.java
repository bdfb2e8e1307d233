package unnamed;

import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;

/**
 * Cell of the property column: shows the row's label when it has one, with the field name as
 * its tooltip, and the row's name otherwise.
 */
public final class PropertyCellFactory extends TreeTableCell<Pair<String, Object>, String> {

    public PropertyCellFactory(TreeTableColumn<Pair<String, Object>, String> column) {
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        TreeTableRow<Pair<String, Object>> row = getTableRow();
        // A recycled cell may have no row or no item yet; both cases are cleared.
        Pair<String, Object> pair = row == null ? null : row.getItem();
        if (empty || pair == null) {
            setText(null);
            // Cells are reused across rows, so a previous tooltip must be removed.
            setTooltip(null);
        } else if (pair.label != null && !pair.label.isEmpty()) {
            setText(pair.label);
            setTooltip(new Tooltip(pair.name));
        } else {
            setText(item);
            setTooltip(null);
        }
    }

}
