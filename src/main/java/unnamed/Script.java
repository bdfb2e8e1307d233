/*
 * Holds a script's name, id and parameters; id stays -1 unless the name-only constructor sets 0.
 */
package unnamed;

public class Script {

	public int id = -1;

	public String name;

	public Parameter[] parameters;

	public Script() {
	}

	public Script(String name) {
		id = 0;
		this.name = name;
	}

	public Script(String name, byte x) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getId() {
		return id;
	}
}
