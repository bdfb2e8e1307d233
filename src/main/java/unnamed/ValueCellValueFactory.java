/*
 * Supplies a tree table column with each row's Pair value as a read-only object, which
 * EditableTreeCell then renders and edits.
 */
package unnamed;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

public final class ValueCellValueFactory implements Callback<TreeTableColumn.CellDataFeatures<Pair<String,Object>,Object>,ObservableValue<Object>> {

	@Override
	public final ObservableValue<Object> call(TreeTableColumn.CellDataFeatures<Pair<String,Object>,Object> features) {
		// A new wrapper is made per call, so a changed Pair value is only seen when the cell asks
		// again, as it does after setValue and a re-expand.
		return new ReadOnlyObjectWrapper(features.getValue().getValue().value);
	}

}
