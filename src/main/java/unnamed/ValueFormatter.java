package unnamed;

import javafx.util.StringConverter;

/**
 * Converter of the value column: shows any value as text (arrays element by element) and hands
 * the edited text back unchanged, since the cell parses it by the row's type on commit.
 */
public final class ValueFormatter extends StringConverter<Object> {

    @Override
    public String toString(Object value) {
        // A null value shows as an empty cell, not as the text null.
        return value == null ? "" : ApplicationLog.formatValue(value);
    }

    @Override
    public Object fromString(String text) {
        return text;
    }

}
