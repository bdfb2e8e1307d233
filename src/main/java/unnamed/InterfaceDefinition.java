/*
 * Holds one interface's component tree as a list of roots. load reads each file of the interface's
 * archive from the cache as a ComponentDefinition, while setDefinitions takes definitions that are
 * already built. Both split components into roots (parentId -1) and children, then attach each
 * child to the parent that linkChild finds among the roots and the not-yet-attached children. The
 * query methods flatten the tree through getAllComponents, sorted by id, and the sprite and model
 * methods rewrite matching fields on every component in place.
 */
package unnamed;

import etc.MainController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class InterfaceDefinition {

	private final int id;

	public List<Component> roots = new ArrayList<>();

	public InterfaceDefinition(int id) {
		this.id = id;
	}

	public InterfaceDefinition(int id, ComponentDefinition[] components) {
		this.id = id;

		setDefinitions(components);
	}

	/**
	 * Clears roots first, so a reload replaces the tree. A failed or missing archive returns with
	 * no components. A definition that fails to decode returns before linking, leaving only the
	 * roots decoded so far.
	 */
	public void load(DefinitionCache repository) {
		roots.clear();

		Archive archive;

		try {
			archive = repository.getIndex(ArchiveIds.workingIndex).getArchive(id, false);
		} catch (Exception e) {
			return;
		}

		if (archive == null) {
			return;
		}

		int[] fileIds = archive.fileIds;

		List<Component> children = new ArrayList<>();

		for (int fileId : fileIds) {
			// Component ids pack the interface id above the file id: interface 5, file 7 gives
			// 327687.
			ComponentDefinition def = new ComponentDefinition((id << 16) + fileId);

			try {
				def.load(repository);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("Failed to decode interface " + id);
				return;
			}

			Component component = new Component(def);

			if (def.parentId == -1) {
				roots.add(component);
			} else {
				children.add(component);
			}
		}

		// Unattached children are in the lookup list too, so a child can join a parent that is not
		// attached yet; that parent later brings the subtree along, so the order of children does
		// not matter.
		List<Component> bulk = new ArrayList<>();
		bulk.addAll(roots);
		bulk.addAll(children);

		for (Component child : children) {
			linkChild(child, bulk);
		}
	}

	protected void setDefinitions(ComponentDefinition[] defs) {
		List<Component> children = new ArrayList<>();

		for (ComponentDefinition def : defs) {

			Component component = new Component(def);

			int parentId = def.parentId;

			if (parentId == -1) {
				roots.add(component);
			} else {
				// Keeps the low 16 bits of the given parent and puts this interface above them:
				// parent 3 in interface 5 becomes 327683.
				def.parentId = (this.id << 16) + (parentId & 0xFFFF);
				children.add(component);
			}
		}

		List<Component> bulk = new ArrayList<>();
		bulk.addAll(roots);
		bulk.addAll(children);

		for (Component child : children) {
			linkChild(child, bulk);
		}
	}

	private void linkChild(Component child, List<Component> bulk) {

		int parentId = child.definition.parentId;

		if (parentId == -1) {
			return;
		}

		// Parents are matched on the low 16 bits only, which the lookup compares with the
		// component indices that getId gives.
		Component component = findComponent(parentId & 0xFFFF, bulk);

		// Without the ignoreMissingParents flag, a missing parent stops the build with the
		// exception below.
		if (component == null) {
			if (MainController.ignoreMissingParents) {
				child.definition.parentId = -1;
				roots.add(child);

				bulk.remove(child); // This child is the offender. Add it to the roots, then remove it from the lookup list
				return;
			}
			throw new IllegalStateException("Tried to link component=" + child.getId() + " to unknown parent component id=" + (parentId & 0xFFFF) + " in interface " + id + ".");
		}

		component.children.add(child);
	}

	/**
	 * Depth-first search that returns the first match. A StackOverflowError from too deep a child
	 * chain prints the component and returns null at that level, without checking later siblings.
	 */
	private static Component findComponent(int id, List<Component> list) {
		for (Component c : list) {

			if (c.getId() == id) {
				return c;
			}

			try {
				Component component = findComponent(id, c.children);
				if (component == null) {
					continue;
				}
				return component;
			} catch (StackOverflowError err) {
				System.out.println(c);
				return null;
			}
		}
		return null;
	}

	public final void replaceSpriteId(int old_id, int new_id) {
		for (Component component : getAllComponents()) {
			ComponentDefinition def = component.definition;
			if (def.spriteId == old_id) {
				def.spriteId = new_id;
			}
		}
	}

	/**
	 * Only spriteId changes; spriteIdName keeps the old name.
	 */
	public final void replaceSpriteIdByName(String oldName, int newId) {
		for (Component component : getAllComponents()) {
			ComponentDefinition def = component.definition;
			if (oldName.equals(def.spriteIdName)) {
				def.spriteId = newId;
			}
		}
	}

	public final void setSpriteByName(DefinitionCache repository, String oldName, String newName) {

		int index = newName.lastIndexOf(",");

		int spriteIndex = Integer.parseInt(newName.substring(index + 1));

		// Sprite file names are looked up in archive 4 of source 0. newName has the form
		// "name,index", and the part before the last comma plus ".dat" names the file.
		Archive archive = repository.getIndex(0).getArchive(4, false);

		int spriteId = archive.getFileId(newName.substring(0, index) + ".dat");

		for (Component component : getAllComponents()) {
			ComponentDefinition def = component.definition;
			// Only the components that use the old sprite name are changed.
			if (oldName.equals(def.spriteIdName)) {
				def.spriteId = spriteId;
				def.spriteIdName = newName;
				def.spriteIndex = spriteIndex;
			}

			// The secondary sprite is checked on its own, so one component can have both sprites
			// changed.
			if (oldName.equals(def.secondarySpriteIdName)) {
				def.secondarySpriteId = spriteId;
				def.secondarySpriteIdName = newName;
				def.secondarySpriteIndex = spriteIndex;
			}
		}
	}

	/**
	 * Unlike setSpriteByName, this matches the primary spriteId only. newName "icons,12" gives
	 * spriteIndex 12 and the file "icons.dat".
	 */
	public final void setSpriteById(DefinitionCache repository, int oldId, String newName) {

		int index = newName.lastIndexOf(",");

		int spriteIndex = Integer.parseInt(newName.substring(index + 1));

		Archive archive = repository.getIndex(0).getArchive(4, false);

		int spriteId = archive.getFileId(newName.substring(0, index) + ".dat");

		for (Component component : getAllComponents()) {
			ComponentDefinition def = component.definition;
			if (def.spriteId == oldId) {
				def.spriteId = spriteId;
				def.spriteIdName = newName;
				def.spriteIndex = spriteIndex;
			}
		}
	}

	/**
	 * Checks both model slots, so a component that uses the old model in both gets both replaced.
	 */
	public final void replaceModelId(int old_id, int new_id) {
		for (Component component : getAllComponents()) {
			ComponentDefinition def = component.definition;
			if (def.modelId == old_id) {
				def.modelId = new_id;
			}
			if (def.secondaryModelId == old_id) {
				def.secondaryModelId = new_id;
			}
		}
	}

	public final Component getComponent(int id) {
		return findComponent(id, roots);
	}

	/**
	 * Returns a new flat list of every reachable component, ascending by getId; the sort is
	 * stable, so equal ids keep depth-first order.
	 */
	public final List<Component> getAllComponents() {
		List<Component> all = new ArrayList<>();

		collectAll(roots, all);

		all.sort(Comparator.comparingInt(Component::getId));

		return all;
	}

	private void collectAll(List<Component> list, List<Component> collection) {

		for (Component c : list) {
			collection.add(c);
			if (c.children.size() > 0) {
				collectAll(c.children, collection);
			}
		}
	}

	/**
	 * Returns null for an empty interface; on ties it keeps the earliest, which is the first
	 * element of the sorted list.
	 */
	public final Component getLowest() {
		Component lowest = null;
		for (Component c : getAllComponents()) {
			if (lowest == null || c.getId() < lowest.getId()) {
				lowest = c;
			}
		}

		return lowest;
	}

	/**
	 * The component with the highest id, or null when the interface has none.
	 */
	public final Component getLast() {
		List<Component> components = getAllComponents();
		if (components.size() == 0) {
			return null;
		}
		return components.get(components.size() - 1);
	}

	@Override
	public String toString() {
		return "Interface " + id;
	}

	public int getId() {
		return id;
	}

}
