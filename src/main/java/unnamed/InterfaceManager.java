package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The interfaces of a 317 cache. They are all stored in one file, "data" in archive 3 of store 0:
 * an unsigned short (the highest component id + 1), then one record per component. A record
 * starts with the component id, or with 0xFFFF, the interface (group) id and the component id
 * when a new interface begins, and then holds the component body the 317 codec reads. The
 * interface's own container is the first record of its group and has the group's id.
 * <p>
 * Other caches store one interface per archive and have no manager; built for them, this one
 * stays empty.
 */
public final class InterfaceManager {

    /**
     * The interfaces, sorted by id when loaded.
     */
    public final List<InterfaceDefinition> interfaces = new ArrayList<>();

    /**
     * One copy per interface, at the same position as it in {@link #interfaces}: the interface as
     * it was loaded, last saved or last accepted, to tell whether it was edited since.
     */
    public final List<InterfaceDefinition> snapshots = new ArrayList<>();

    /**
     * Only 317 caches are read; any other cache leaves both lists empty.
     */
    public InterfaceManager(DefinitionCache cache) {
        if (!cache.is317()) {
            return;
        }
        Archive archive = cache.getIndex(0).getArchive(3, false);
        ArchiveFile file = archive == null ? null : archive.getFileByName("data");
        if (file == null || file.data == null) {
            return;
        }
        ByteReader reader = new ByteReader(file.data);
        // The highest component id + 1; the records follow up to the end of the file.
        reader.readShort();
        // Sorted by group id, so the interfaces come out in id order.
        Map<Integer, List<ComponentDefinition>> groups = new TreeMap<>();
        // Records before the first group marker stay in group -1.
        int group = -1;
        while (reader.remaining() > 0) {
            // Ids are unsigned shorts. 0xFFFF marks a new group, so no component can have that id.
            int id = reader.readShort() & 0xFFFF;
            if (id == 0xFFFF) {
                group = reader.readShort() & 0xFFFF;
                id = reader.readShort() & 0xFFFF;
            }
            ComponentDefinition definition = new ComponentDefinition(id);
            // The group of the last marker applies to every record up to the next marker.
            definition.noFuckingIdea = group;
            // The codec must read exactly one body from the shared reader; reading too much or too
            // little shifts every record after it.
            cache.definitionLoader.decode(cache, definition, reader);
            groups.computeIfAbsent(group, key -> new ArrayList<>()).add(definition);
        }
        for (Map.Entry<Integer, List<ComponentDefinition>> entry : groups.entrySet()) {
            interfaces.add(new GameInterface(entry.getKey(), entry.getValue().toArray(new ComponentDefinition[0])));
        }
        // The state just loaded counts as unedited.
        flushAll();
    }

    /**
     * Takes a new snapshot of the given interface, so its current state counts as unedited.
     */
    public void takeSnapshot(InterfaceDefinition inter) {
        // Aligned first, so the position found in interfaces is also the snapshot's position.
        alignSnapshots();
        int index = interfaces.indexOf(inter);
        if (index != -1) {
            // A copy, so later edits to the interface do not reach its snapshot.
            snapshots.set(index, copy(inter));
        }
    }

    /**
     * Takes a new snapshot of every interface, as after saving them all.
     */
    public void flushAll() {
        snapshots.clear();
        for (InterfaceDefinition inter : interfaces) {
            snapshots.add(copy(inter));
        }
    }

    /**
     * Sorts the interfaces by id again and takes a new snapshot of each, after interfaces were
     * added or replaced from outside.
     */
    public void refresh() {
        // Afterwards every interface counts as unedited, because positions pair interfaces with
        // snapshots.
        interfaces.sort(Comparator.comparingInt(InterfaceDefinition::getId));
        flushAll();
    }

    /**
     * The interface with the given id. A missing one is created, holding only its own container
     * (a component with the interface's id), and added.
     */
    public InterfaceDefinition getInterface(int id) {
        for (InterfaceDefinition inter : interfaces) {
            if (inter.getId() == id) {
                return inter;
            }
        }
        // Example: getInterface(40) creates container 40 in group 40.
        ComponentDefinition container = new ComponentDefinition(id);
        container.noFuckingIdea = id;
        // Marks the container for the newer layout.
        container.active = true;
        container.originalWidth = InterfaceSize.FIXED.width;
        container.originalHeight = InterfaceSize.FIXED.height;
        InterfaceDefinition inter = new GameInterface(id, new ComponentDefinition[] { container });
        add(inter);
        return inter;
    }

    /**
     * Adds a copy of the given interface under new ids, following the last one in use, and
     * returns it.
     */
    public InterfaceDefinition duplicate(InterfaceDefinition inter) {
        InterfaceDefinition copy = renumber(inter);
        add(copy);
        return copy;
    }

    /**
     * Adds a copy of an interface, for example one of another cache. With generateNewIds the copy
     * is numbered after the last id in use; otherwise it keeps its ids and replaces the interface
     * with the same id, if there is one.
     */
    public void addInterface(InterfaceDefinition inter, boolean generateNewIds) {
        if (generateNewIds) {
            add(renumber(inter));
            return;
        }
        // Aligned first, so removing at the same index drops the matching snapshot.
        alignSnapshots();
        for (int index = 0; index < interfaces.size(); index++) {
            if (interfaces.get(index).getId() == inter.getId()) {
                interfaces.remove(index);
                snapshots.remove(index);
                break;
            }
        }
        // A copy, so later changes to the given object do not reach the manager.
        add(copy(inter));
    }

    /**
     * The highest component id in use, or -1 when there is none. In a 317 cache the id after it
     * is free both for a component and for an interface.
     */
    public int getLastId() {
        // Example: interfaces ending at components 120 and 87 give 120, and 121 is free.
        int lastId = -1;
        for (InterfaceDefinition inter : interfaces) {
            Component last = inter.getLast();
            // getLast() is null for an interface without components.
            if (last != null && last.getId() > lastId) {
                lastId = last.getId();
            }
        }
        return lastId;
    }

    /**
     * Writes every interface into "data" of archive 3 in store 0; the caller packs store 0.
     * Components added, pasted, moved or removed in the editor only changed the component tree,
     * so each container's children and their positions are rebuilt from it first, and every
     * component is stored under its interface, the interface's own container first.
     */
    public void save(DefinitionCache cache) {
        alignSnapshots();
        // Maps each component id to its interface. A component in two interfaces belongs to the
        // one iterated later.
        Map<Integer, Integer> owners = new HashMap<>();
        for (InterfaceDefinition inter : interfaces) {
            for (Component component : inter.getAllComponents()) {
                owners.put(component.getId(), inter.getId());
            }
        }
        ByteWriter data = new ByteWriter(1 << 16);
        data.writeShort(getLastId() + 1);
        for (InterfaceDefinition inter : interfaces) {
            List<Component> components = inter.getAllComponents();
            // An empty interface writes nothing, not even a group marker.
            if (components.isEmpty()) {
                continue;
            }
            // The group is the interface id when the interface has a component with that id, else
            // the first root's id.
            int group = inter.getComponent(inter.getId()) != null ? inter.getId() : inter.roots.get(0).getId();
            for (Component component : components) {
                // Every component is re-tagged, so one moved between interfaces is written under
                // its new group.
                component.definition.noFuckingIdea = group;
                if (component.definition.type == 0) {
                    // Only containers (type 0) carry child lists.
                    rebuildChildren(component, inter.getId(), owners);
                }
            }
            // false sorts before true, so the group's own component goes first. The sort is
            // stable, so the rest keep their order.
            components.sort(Comparator.comparing(component -> component.getId() != group));
            Set<Integer> written = new HashSet<>();
            for (Component component : components) {
                // A component that is the child of several containers is stored once.
                if (written.add(component.getId())) {
                    data.writeBytes(cache.definitionLoader.encode(cache, component.definition));
                }
            }
        }
        // Replaces the file in archive 3; store 0 is not packed here.
        cache.getIndex(0).getArchive(3, false).putFile("data", data.toByteArray());
    }

    /**
     * Sets the children of a 317 container from its place in the tree, with the positions of the
     * children. Children stored under another interface are not in this tree; they are kept.
     */
    private static void rebuildChildren(Component container, int interfaceId, Map<Integer, Integer> owners) {
        ComponentDefinition definition = container.definition;
        List<int[]> entries = new ArrayList<>();
        for (Component child : container.children) {
            // Tree children come first, in tree order, with their own originalX and originalY as
            // positions.
            entries.add(new int[] { child.getId(), child.definition.originalX, child.definition.originalY });
        }
        if (definition.children != null) {
            for (int index = 0; index < definition.children.length; index++) {
                // A child with no owning interface, or owned by this one but gone from the tree,
                // is dropped.
                Integer owner = owners.get(definition.children[index]);
                if (owner != null && owner != interfaceId) {
                    entries.add(new int[] { definition.children[index], definition.childX[index], definition.childY[index] });
                }
            }
        }
        // The three arrays stay parallel and always have the same length.
        definition.children = new int[entries.size()];
        definition.childX = new int[entries.size()];
        definition.childY = new int[entries.size()];
        for (int index = 0; index < entries.size(); index++) {
            definition.children[index] = entries.get(index)[0];
            definition.childX[index] = entries.get(index)[1];
            definition.childY[index] = entries.get(index)[2];
        }
    }

    private void add(InterfaceDefinition inter) {
        // Aligned before appending, so the new snapshot sits at the interface's position.
        alignSnapshots();
        interfaces.add(inter);
        snapshots.add(copy(inter));
    }

    /**
     * Keeps one snapshot per interface at its position, after interfaces were removed from the
     * list from outside.
     */
    private void alignSnapshots() {
        // Equal sizes are taken as already aligned.
        if (snapshots.size() == interfaces.size()) {
            return;
        }
        List<InterfaceDefinition> aligned = new ArrayList<>();
        for (InterfaceDefinition inter : interfaces) {
            InterfaceDefinition snapshot = null;
            // Matched by id. An interface with no snapshot gets a fresh copy and so counts as
            // unedited.
            for (InterfaceDefinition candidate : snapshots) {
                if (candidate.getId() == inter.getId()) {
                    snapshot = candidate;
                    break;
                }
            }
            aligned.add(snapshot != null ? snapshot : copy(inter));
        }
        snapshots.clear();
        snapshots.addAll(aligned);
    }

    /**
     * A deep copy of the interface, with the same ids.
     */
    private static InterfaceDefinition copy(InterfaceDefinition inter) {
        InterfaceDefinition copy = new GameInterface(inter.getId());
        for (Component root : inter.roots) {
            copy.roots.add(new Component(root));
        }
        return copy;
    }

    /**
     * A deep copy of the interface numbered after the last id in use: its own container takes
     * the first free id, which is also the new interface's id, and the rest follow depth first.
     */
    private InterfaceDefinition renumber(InterfaceDefinition inter) {
        // Example: with last id 500, the copy is interface 501, its first root takes 501, and its
        // descendants follow from 502.
        int next = getLastId() + 1;
        InterfaceDefinition copy = new GameInterface(next);
        for (Component root : inter.roots) {
            Component component = new Component(root);
            component.assignIds(next, false);
            // The next root starts after the last descendant of this one.
            next = Component.lastDescendantId(component) + 1;
            copy.roots.add(component);
        }
        for (Component component : copy.getAllComponents()) {
            ComponentDefinition definition = component.definition;
            // Every component is stored under the new interface's group.
            definition.noFuckingIdea = copy.getId();
            // The stored children name the old ids; save rebuilds them from the tree.
            definition.children = null;
            definition.childX = null;
            definition.childY = null;
        }
        return copy;
    }

}
