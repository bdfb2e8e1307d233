/*
 * Plain holder for a parameter's name, description and ParameterType.
 */
package unnamed;

public class Parameter {

	public String name;

	public ParameterType type;

	public String description;

	public Parameter() {}

	public Parameter(String name, ParameterType type, String description) {
		this.name = name;
		this.type = type;
		this.description = description;
	}

}
