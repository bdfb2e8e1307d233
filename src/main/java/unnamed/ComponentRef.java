/*
 * Mutable holder that keeps one Component reference in a public field.
 */
package unnamed;

public final class ComponentRef {

	public Component component;

	public ComponentRef(Component component) {
		this.component = component;
	}

}
