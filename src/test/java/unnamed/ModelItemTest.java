package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import etc.Main;
import etc.MainController;

/**
 * Models in both layouts the model decoder reads, and an item with stack variants, loaded from a
 * JS5 test cache.
 */
class ModelItemTest {

    @TempDir
    Path dir;

    private DefinitionCache cache;

    @AfterEach
    void close() {
        cache.close();
    }

    /**
     * A model of 4 vertices and 4 faces, one per strip type, with face priorities and alpha, in
     * the older layout (18-byte footer) or the newer one (23-byte footer ending FF FF); for such a
     * model both store their sections in the same order. Deltas are one-byte smarts (+ 64).
     */
    private static byte[] model(boolean newer) {
        ByteWriter out = new ByteWriter(80);
        // Vertex flags (x, y and z deltas), strip types, priorities, alpha.
        out.writeBytes(new byte[] { 7, 7, 7, 7, 1, 2, 3, 4, 5, 6, 7, 8, 0, 64, -128, -1 });
        // Faces 0 1 2, then 3 (0 2 3), 1 (3 2 1) and 0 (2 3 0), each index a delta from the last.
        for (int delta : new int[] { 0, 1, 1, 1, -2, -1 }) {
            // The index deltas run 0, +1, +1 for face 0 1 2, then +1 gives 3, -2 gives 1 and -1
            // gives 0.
            out.writeByte(delta + 64);
        }
        // Colours are read back signed, so 44992 comes out as 44992 - 65536 = -20544.
        for (int colour : new int[] { 960, 22464, 44992, 11200 }) {
            out.writeShort(colour);
        }
        // x, y and z deltas of the vertices (-30, 0, -20), (30, 0, -20), (0, 0, 30), (0, -40, 0).
        for (int delta : new int[] { -30, 60, -30, 0, 0, 0, 0, -40, -20, 0, 50, -30 }) {
            out.writeByte(delta + 64);
        }
        // These are the vertex count and then the face count.
        out.writeShort(4);
        out.writeShort(4);
        // Textures, face types or flags, priority 255 (per face), alpha, face skins, [textures,]
        // vertex skins; the lengths of the x, y, z and face index sections[, texture indices].
        out.writeBytes(newer ? new byte[] { 0, 0, -1, 1, 0, 0, 0 } : new byte[] { 0, 0, -1, 1, 0, 0 });
        // The six face index bytes fill the fourth section. The final 0xFFFF is the FF FF that
        // marks the newer layout.
        for (int length : newer ? new int[] { 4, 4, 4, 6, 0, 0xFFFF } : new int[] { 4, 4, 4, 6 }) {
            out.writeShort(length);
        }
        return out.toByteArray();
    }

    @Test
    void aModelDecodesTheSameInBothLayouts() throws Exception {
        TestCaches.createJs5(dir);
        cache = TestCaches.open(dir);
        for (int layout = 0; layout < 2; layout++) {
            // Model 1 holds the older layout and model 2 the newer one.
            cache.getIndex(7).getOrCreateArchive(1 + layout, -1).putFileData(0, model(layout == 1), -1);
        }
        assertTrue(cache.getIndex(7).pack());
        for (int id = 1; id <= 2; id++) {
            ArrayConverter model = cache.loadModelDefinition(id);
            assertEquals("[[-30, 30, 0, 0], [0, 0, 0, -40], [-20, -20, 30, 0], [0, 0, 3, 2], [1, 2, 2, 3], "
                    + "[2, 3, 1, 0], [960, 22464, -20544, 11200], [5, 6, 7, 8], [0, 64, -128, -1], 4]",
                    Arrays.deepToString(new Object[] { model.vertexX, model.vertexY, model.vertexZ, model.faceVertexA,
                            model.faceVertexB, model.faceVertexC, model.faceColors, model.facePriorities,
                            model.faceAlpha, model.maxFaceVertex }));
        }
        // A newer-layout model without vertices or faces whose simple texture comes before its
        // complex one: mappings 1 2 3 and 4 5 6, scale 7 8 9, rotation, direction and translation.
        ByteWriter out = new ByteWriter(50);
        out.writeBytes(new byte[] { 0, 1 });
        // The last short packs rotation 10 in its high byte and direction 11 in its low byte, and
        // translation 12 follows as a byte. The simple texture at index 0 keeps zeros in these
        // arrays.
        for (int value : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 << 8 | 11 }) {
            out.writeShort(value);
        }
        out.writeBytes(new byte[] { 12, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1 });
        ArrayConverter textured = new ArrayConverter(3);
        textured.decode(out.toByteArray());
        assertEquals("[[1, 4], [3, 6], [0, 7], [0, 9], [0, 10], [0, 11], [0, 12]]", Arrays.deepToString(new Object[] {
                textured.textureVertexA, textured.textureVertexC, textured.textureScaleX, textured.textureScaleZ,
                textured.textureRotations, textured.textureDirections, textured.textureTranslation }));
    }

    @Test
    void aCacheInitializesWithoutAWindow() throws Exception {
        TestCaches.createJs5(dir);
        cache = TestCaches.open(dir);
        MainController window = Main.controller;
        Throwable[] thrown = { null };
        TestCaches.onFx(() -> {
            // An exception on the FX thread would not fail this test, so it is caught into thrown.
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
            return null;
        });
        // The renderer is taken before the controller is cleared, so initialize runs with a
        // renderer but no window.
        Main.controller = null;
        assertTrue(cache.initialize(window.renderer));
        TestCaches.onFx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler(null);
            return null;
        });
        // The controller is restored for the tests that draw through Main.controller.
        Main.controller = window;
        assertNull(thrown[0]);
    }

    private static byte[] item(String name, int... opcodes) {
        ByteWriter out = new ByteWriter(60);
        // Opcode 2 is followed by the name as a C string; the opcodes given follow after it.
        out.writeByte(2);
        out.writeCString(name);
        for (int opcode : opcodes) {
            out.writeByte(opcode);
        }
        return out.toByteArray();
    }

    @Test
    void anItemLoadsAndPicksItsStackVariant() throws Exception {
        TestCaches.createJs5(dir);
        TestCaches.addItem(dir);
        // Beside the test item 0, item 1: model 0, stackable, an option of each kind, variant 2 from 5
        // and 3 from 1000, and a string and an int parameter.
        ByteWriter coins = new ByteWriter(100);
        // Opcode 1 with 0 0 sets the model, and 11 makes the item stackable.
        coins.writeBytes(item("Coins", 1, 0, 0, 11));
        coins.writeByte(35);
        coins.writeCString("Count");
        coins.writeByte(32);
        coins.writeCString("Pick");
        // The variant amounts are shorts: 0 5 is 5, and 3 -24 is 0x03E8 = 1000. -7 is opcode 249
        // as an unsigned byte, with 2 parameters; flag 1 means a string follows three key bytes,
        // giving key 7.
        coins.writeBytes(new byte[] { 100, 0, 2, 0, 5, 101, 0, 3, 3, -24, -7, 2, 1, 0, 0, 7 });
        coins.writeCString("seven");
        // Flag 0 is an int parameter, key 8 and value 88. The final 0 ends the item.
        coins.writeBytes(new byte[] { 0, 0, 0, 8, 0, 0, 0, 88, 0 });
        cache = TestCaches.open(dir);
        Archive archive = cache.getIndex(19).getOrCreateArchive(0, -1);
        archive.putFileData(1, coins.toByteArray(), -1);
        // The variants hold a name and end byte only.
        archive.putFileData(2, item("Coins 2", 0), -1);
        archive.putFileData(3, item("Coins 3", 0), -1);
        assertTrue(cache.getIndex(19).pack());
        cache.close();

        cache = TestCaches.open(dir);
        ItemDefinition item = cache.loadItemDefinition(1);
        assertEquals(List.of("Coins", TestCaches.MODEL, 1, "Count", "Pick", "Drop"), List.of(item.name, item.modelId,
                item.stackable, item.inventoryOptions[0], item.groundOptions[2], item.inventoryOptions[4]));
        assertEquals(Map.of(7, "seven", 8, 88), item.params);
        // Below the first variant amount of 5, the item is its own variant. From 5 to 999 it is
        // variant 2, and from 1000 up it is variant 3.
        assertSame(item, item.forAmount(1));
        assertSame(item, item.forAmount(4));
        assertEquals(List.of("Coins 2", "Coins 2", "Coins 3"), List.of(item.forAmount(5).name,
                item.forAmount(999).name, item.forAmount(1000).name));
    }
}
