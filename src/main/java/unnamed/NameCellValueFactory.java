/*
 * Supplies a tree table column with each row's Pair name as a read-only string.
 */
package unnamed;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

public final class NameCellValueFactory implements Callback<TreeTableColumn.CellDataFeatures<Pair<String,Object>,String>,ObservableValue<String>> {

	@Override
	public final ObservableValue<String> call(TreeTableColumn.CellDataFeatures<Pair<String,Object>,String> features) {
		// A new wrapper is built per call, so later changes to the Pair's name aren't pushed to
		// the cell.
		return new ReadOnlyStringWrapper(features.getValue().getValue().name);
	}

}
