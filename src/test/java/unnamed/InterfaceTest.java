/*
 * Builds a fresh test cache in a temporary directory for each cache test, changes it as the main
 * window and its dialogs would, packs it to disk, reopens it and compares component trees written
 * as "id:type(children)". The 317 test runs new, duplicate, copy, edit and delete through one
 * InterfaceManager. The detection test rewrites every component with a single codec and expects
 * the reopened cache to arrive at that codec by itself. The id and copy tests run in memory only,
 * and the last test packs a sprite group through InterfaceExporter.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The interfaces beyond opening and saving (OpenCacheTest): the 317 interface manager's new,
 * duplicate, copy, edit and delete rules, revision detection of older layouts, and the id and
 * copy rules of components.
 */
class InterfaceTest {

    /**
     * JUnit gives every test its own empty directory, so no cache is shared between tests.
     */
    @TempDir
    Path dir;

    private DefinitionCache cache;

    @AfterEach
    void close() {
        // The id and copy tests never open a cache, which leaves the field null here.
        if (cache != null) {
            cache.close();
        }
    }

    @Test
    void a317CacheTakesNewDuplicatedCopiedEditedAndDeletedInterfaces() throws IOException {
        TestCaches.create317(dir);
        cache = TestCaches.open(dir);
        InterfaceManager manager = new InterfaceManager(cache);
        // The two interfaces of the 317 test cache hold ids 0 to 13, so every id handed out below
        // starts at 14.
        assertEquals(13, manager.getLastId());
        InterfaceDefinition full = manager.getInterface(TestCaches.FULL_317);

        // New, duplicate and copy (from another cache, with new ids or replacing the same id), as
        // the main window and the copy dialog call them.
        InterfaceDefinition created = manager.getInterface(manager.getLastId() + 1);
        // Asking for the id one past the last creates an interface holding only a root (14, type
        // 0); it is removed before saving and so is missing from the reloaded trees.
        assertEquals(List.of("14:0"), TestCaches.trees(List.of(created)));
        // The duplicate takes ids 15 to 26 and copies the tree as it is before the edits below, so
        // it still holds a copy of component 5 (18:4).
        manager.duplicate(full);
        InterfaceDefinition other = new InterfaceManager(cache).getInterface(TestCaches.SMALL);
        // With true the copy gets new ids: 27 for its root and 28 for its child.
        manager.addInterface(other, true);
        other.getComponent(1).definition.text = "Copied";
        // With false the copy keeps its ids and replaces interface 0, which is why interface 0
        // reloads with the "Copied" text.
        manager.addInterface(other, false);

        // Edit: add a component to the root container as the main window adds one, remove one.
        ComponentDefinition added = new ComponentDefinition(manager.getLastId() + 1);
        added.type = 3;
        added.originalX = 50;
        added.originalY = 60;
        full.roots.get(0).children.add(new Component(added));
        Component scroll = full.getComponent(3);
        // Component 5 is dropped from scroll container 3, which reloads as "3:0(4:3)".
        scroll.children.remove(full.getComponent(5));

        // Delete, as the main window deletes: remove, then save.
        manager.interfaces.remove(created);
        manager.save(cache);
        // After the save the snapshots follow the list, so the deleted interface 14 leaves none
        // behind.
        assertEquals(ids(manager.interfaces), ids(manager.snapshots));
        // Packing writes index 0 to disk, so the reopened cache reads the saved data and not these
        // objects.
        assertTrue(cache.getIndex(0).pack());
        cache.close();

        cache = TestCaches.open(dir);
        List<InterfaceDefinition> interfaces = new InterfaceManager(cache).interfaces;
        assertEquals(List.of("0:0(1:4)", "2:0(3:0(4:3) 6:3 7:4 8:5 9:6 10:2 11:7 12:1 13:8 29:3)",
                "15:0(16:0(17:3 18:4) 19:3 20:4 21:5 22:6 23:2 24:7 25:1 26:8)", "27:0(28:4)"),
                TestCaches.trees(interfaces));
        assertEquals("Copied", interfaces.get(0).getComponent(1).definition.text);
        assertEquals(50, interfaces.get(1).getComponent(29).definition.originalX);
        assertEquals(60, interfaces.get(1).getComponent(29).definition.originalY);
        // The duplicate of scroll container 3 keeps that component's position.
        assertEquals(10, interfaces.get(2).getComponent(16).definition.originalX);
    }

    /**
     * Components written in the IF1 layout only are read as 562 (ConditionalDefinitionCodec), in
     * the OSRS IF3 layout as 498 (ComponentCodec); the ComponentDecoder layout (671) is in
     * OpenCacheTest.
     */
    @ParameterizedTest
    @ValueSource(ints = { 498, 562 })
    void detectionPicksTheRevisionTheComponentsWereWrittenAt(int revision) throws IOException {
        TestCaches.createJs5(dir);
        cache = TestCaches.open(dir);
        List<InterfaceDefinition> interfaces = TestCaches.interfaces(cache);
        List<String> trees = TestCaches.trees(interfaces);
        // The 562 run uses a new ConditionalDefinitionCodec instance, so the check after reopening
        // compares classes, not instances.
        Codec<ComponentDefinition> codec = revision == 498 ? DefinitionCache.componentCodec
                : new ConditionalDefinitionCodec();
        cache.setRevision(revision);
        ArchiveIndex index = cache.getIndex(ArchiveIds.workingIndex);
        for (InterfaceDefinition inter : interfaces) {
            Archive archive = index.getArchive(inter.getId(), false);
            // Clearing first means each file that remains was written by this run's codec.
            archive.clearFiles();
            for (Component component : inter.getAllComponents()) {
                component.definition.active = revision == 498;
                // Each component is stored under its index within the interface as its file id.
                archive.putFileData(component.getId(), codec.encode(cache, component.definition), -1);
            }
        }
        assertTrue(index.pack());
        cache.close();

        cache = TestCaches.open(dir);
        assertEquals(revision, cache.getRevision());
        // The revision alone is not enough: the reopened cache also has to load components with
        // the codec used to write them.
        assertSame(codec.getClass(), cache.definitionLoader.getClass());
        // Expects the same trees that were read before the rewrite.
        assertEquals(trees, TestCaches.trees(TestCaches.interfaces(cache)));
    }

    @Test
    void componentIdsFollowTheTreeDepthFirst() {
        // The tree is root(outer(x(inner(deepest))), last), which makes a depth-first walk leave
        // the branch five levels deep before it reaches last.
        Component deepest = component();
        Component inner = component(deepest);
        Component outer = component(component(inner));
        Component last = component();
        Component root = component(outer, last);

        // 317: plain ids, from the given one.
        root.assignIds(10, false);
        // Pairs of id and parent in depth-first order: root 10 with no parent (-1), outer 11, its
        // child 12, inner 13, deepest 14, then last 15, whose parent is the root (10).
        assertEquals(List.of(10, -1, 11, 10, 12, 11, 13, 12, 14, 13, 15, 10), idsAndParents(root));
        // Other caches: the interface in the high 16 bits.
        root.assignInterfaceIds(5, 0);
        // Indices start at 0, so last is index 5: (5 << 16) + 5 = 327685, with its parent the root
        // at index 0, 5 << 16 = 327680.
        assertEquals((5 << 16) + 5, last.definition.id);
        assertEquals(5 << 16, last.definition.parentId);
        // getId gives the index without the interface bits.
        assertEquals(5, last.definition.getId());

        // Moving into another interface keeps the index and moves the parent along.
        last.definition.setInterfaceId(7);
        // Only the high 16 bits change: (7 << 16) + 5 = 458757.
        assertEquals((7 << 16) + 5, last.definition.id);
        assertEquals(7 << 16, last.definition.parentId);
        root.definition.setInterfaceId(7);
        // A root's parent stays -1 and takes no interface bits.
        assertEquals(-1, root.definition.parentId);
    }

    @Test
    void copiesOwnTheirValuesAnd317FontsComeBack() {
        Component original = component(component());
        // The copy constructor copies deeply: the three changes made to the copy below never reach
        // the original.
        Component copy = new Component(original);
        copy.definition.interfaceProperties.permission = 9;
        copy.definition.map.put(1, "copy");
        copy.children.get(0).definition.text = "copy";
        assertEquals(0, original.definition.interfaceProperties.permission);
        assertTrue(original.definition.map.isEmpty());
        // A component's text starts as "", not null.
        assertEquals("", original.children.get(0).definition.text);

        // Fonts of texts and inventory texts come back when a 317 interface is written as RS2.
        ComponentDefinition text = new ComponentDefinition(4);
        text.type = 7;
        text.fontId = 495;
        // An empty slot of the definitions is skipped.
        GameInterface inter = new GameInterface(4, new ComponentDefinition[] { text, null });
        // Decoding turns the RS2 font id 495 into the 317 font 1, and encoding turns it back.
        inter.decode();
        assertEquals(1, text.fontId);
        inter.encode();
        assertEquals(495, text.fontId);
    }

    @Test
    void a317FileSpritePackedIntoA317CacheIsReferencedAtItsOnlyFrame() throws Exception {
        TestCaches.create317(dir);
        cache = TestCaches.open(dir);
        SpriteGroup group = new SpriteGroup(0);
        // The name ends in frame 1, so the image the component should show is the second one
        // added.
        group.name = "icons,1";
        for (int colour : new int[] { 0xFF102030, 0xFF405060 }) {
            BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
            // Each frame differs by one pixel colour, so the comparison tells the two frames
            // apart.
            image.setRGB(1, 1, colour);
            group.addImage(image, false, true);
        }
        ComponentDefinition sprite = new ComponentDefinition(7);
        sprite.type = 5;
        sprite.spriteIdName = group.name;
        InterfaceDefinition inter = new InterfaceDefinition(7, new ComponentDefinition[] { sprite });
        // Packing sets the component's spriteId and spriteIndex, which the next line follows to
        // the packed frame.
        assertTrue(new InterfaceExporter(0, inter, new SpriteGroup[] { group }, new ArrayConverter[0]).packAssets(cache, null));
        assertArrayEquals(group.getSprite(1).getPixels(), cache.loadSpriteGroup(sprite.spriteId).getSprite(sprite.spriteIndex).getPixels());
    }

    /**
     * A component holding the children.
     */
    private static Component component(Component... children) {
        // The empty ComponentDefinition is only a holder for the ids that assignIds writes into
        // it.
        Component component = new Component(new ComponentDefinition());
        component.children.addAll(List.of(children));
        return component;
    }

    private static List<Integer> idsAndParents(Component root) {
        // Wrapping the root in interface 0 lets getAllComponents walk the tree in the depth-first
        // order that the expected lists follow.
        InterfaceDefinition inter = new InterfaceDefinition(0);
        inter.roots.add(root);
        return inter.getAllComponents().stream()
                .flatMap(component -> Stream.of(component.definition.id, component.definition.parentId))
                .collect(Collectors.toList());
    }

    private static List<Integer> ids(List<InterfaceDefinition> interfaces) {
        // Gives interface ids in list order, so a deleted interface or a different order makes the
        // comparison fail.
        return interfaces.stream().map(InterfaceDefinition::getId).collect(Collectors.toList());
    }
}
