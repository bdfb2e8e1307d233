/*
 * Tree node that pairs a ComponentDefinition with its child components. The copy constructor
 * copies a whole subtree through copyChildren. The two numbering methods walk the tree depth-first
 * and write each child's parentId from its parent's id. Each node gets the next index after the
 * previous sibling's last descendant, which lastDescendantId finds. hasDescendant searches below a
 * node, and toString appends (*) when a component has any hooks or script data.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Component {

	public ComponentDefinition definition;

	public List<Component> children = new ArrayList<>();

	public boolean active;

	public Component(ComponentDefinition definition) {
		this.definition = definition;
	}

	/**
	 * Recursion through copyChildren builds a separate child list at every level of the copy.
	 */
	public Component(Component component) {
		definition = InterfaceTools.cloneObject(component.definition);
		// The copy shares no settings or parameters with the original; arrays are already copied.
		definition.interfaceProperties = new ComponentSettings(definition.interfaceProperties.permission, definition.interfaceProperties.setting);
		definition.map = new LinkedHashMap<>(definition.map);

		copyChildren(component.children, children);
	}

	public final void assignInterfaceIds(int interfaceId, int index) {
		// The high 16 bits hold the interface and the low 16 bits the index: interface 3, index 2
		// gives (3 << 16) + 2 = 196610.
		definition.id = (interfaceId << 16) + index;

		int lastId = getId();

		for (int i = 0; i < children.size(); i++) {
			Component child = children.get(i);
			child.definition.parentId = definition.id;
			lastId++;

			child.assignInterfaceIds(interfaceId, lastId);

			List<Component> list = child.children;
			// A child with children uses a block of ids, so the next sibling starts one past that
			// block's last id, not one past the child.
			if (list.size() > 0) {
				lastId = lastDescendantId(child);
			}

		}

	}

	/**
	 * When setId is true the node keeps its id and only the children are renumbered, still
	 * counting from index. Example: assignIds(5, false) on a root with children A (which has child
	 * A1) and B gives root 5, A 6, A1 7, B 8.
	 */
	public final void assignIds(int index, boolean setId) {

		if (!setId) {
			definition.id = index;
		}

		int lastId = index;

		for (int i = 0; i < children.size(); i++) {
			Component child = children.get(i);
			child.definition.parentId = definition.id;
			lastId++;

			child.assignIds(lastId, false);

			List<Component> list = child.children;
			if (list.size() > 0) {
				lastId = lastDescendantId(child);
			}

		}
	}

	public final boolean hasDescendant(int id) {
		return containsDescendant(id, children);
	}

	private boolean containsDescendant(int id, List<Component> components) {
		for (Component c : components) {

			if (c.getId() == id) {
				return true;
			}

			if (containsDescendant(id, c.children)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The id of the last component of the subtree in depth-first order, which is the highest id
	 * the numbering above gave it.
	 */
	static int lastDescendantId(Component component) {
		List<Component> list = component.children;
		return list.isEmpty() ? component.getId() : lastDescendantId(list.get(list.size() - 1));
	}

	public static void copyChildren(List<Component> list, List<Component> to) {
		for (Component c : list) {
			to.add(new Component(c));
		}
	}

	public int getId() {
		return definition == null ? -1 : definition.getId();
	}

	@Override
	public String toString() {
		boolean hasScripts = false;

		Object[][] args = definition.getHooks();

		// Assumes getHooks returns at least 21 slots; any non-null slot marks the
		// component as scripted.
		for (int i = 0; i < 21; i++) {
			if (args[i] != null) {
				hasScripts = true;
				break;
			}

		}

		if (definition.scriptOperators != null || definition.scriptDefaults != null || definition.scriptInstructions != null) {
			hasScripts = true;
		}

		return "Component " + getId() + (hasScripts ? " (*)" : "");
	}

}
