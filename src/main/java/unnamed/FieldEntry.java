/*
 * Pairs a display name with a reflected Field; toString gives the name.
 */
package unnamed;

import java.lang.reflect.Field;

public final class FieldEntry {

	public String name;

	public Field field;

	public FieldEntry(String name, Field field) {
		this.name = name;
		this.field = field;
	}

	@Override
	public String toString() {
		return name;
	}

}
