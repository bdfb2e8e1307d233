/*
 * Opens the 317 and JS5 test caches the way the main window does and checks what opening sets up:
 * format flags, the detected codec, scroll bar and sprite images, and font ids. It lists the
 * interfaces as trees, decodes every stored component to check that no bytes are left over and
 * that re-encoding matches, and draws one interface into the main window's canvas, counting pixels
 * in known boxes. Each test then saves, packs, reopens and compares snapshots made of the trees
 * plus every component's encoding. Drawing uses Main.controller, so that controller must already
 * exist.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import etc.Main;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Job 2, opening a cache, at the data level: the test caches open and initialize as the main window
 * opens them, their interfaces list, every component loads with the codec revision detection picks
 * and draws, and an interface saved back as the main window saves it loads again unchanged.
 */
class OpenCacheTest {

    @TempDir
    Path dir;

    private DefinitionCache cache;

    @AfterEach
    void close() {
        // A test that fails before opening its cache leaves the field null.
        if (cache != null) {
            cache.close();
        }
    }

    @Test
    void a317CacheOpensListsDrawsAndSavesItsInterfaces() throws IOException {
        TestCaches.create317(dir);
        cache = TestCaches.open(dir);
        assertTrue(cache.is317());
        assertFalse(cache.isOsrs());
        // A 317 cache keeps the shared widgetCodec instance, so sameness of the object is checked,
        // not only its class.
        assertSame(DefinitionCache.widgetCodec, cache.definitionLoader);
        assertEquals(2, cache.scrollBarImages.length);
        assertEquals(2, cache.spriteImages.length);
        assertEquals(4, cache.fontIds.length);

        List<InterfaceDefinition> interfaces = new InterfaceManager(cache).interfaces;
        assertEquals(List.of("0:0(1:4)", "2:0(3:0(4:3 5:4) 6:3 7:4 8:5 9:6 10:2 11:7 12:1 13:8)"),
                TestCaches.trees(interfaces));
        ComponentDefinition sprite = interfaces.get(1).getComponent(8).definition;
        // A 317 sprite component refers to its image by the file id of "tile.dat" inside archive 4
        // of index 0.
        assertEquals(cache.getIndex(0).getArchive(4, false).getFileId("tile.dat"), sprite.spriteId);
        assertEquals("Select", sprite.writtenTooltip);
        assertEquals(7, interfaces.get(1).getComponent(6).definition.hoverId);
        ComponentDefinition scripted = interfaces.get(1).getComponent(7).definition;
        // One instruction made of three values.
        assertArrayEquals(new int[][] { { 5, 300, 0 } }, scripted.scriptInstructions);
        drawsEveryComponent(interfaces.get(1));

        // WidgetCodec reads the components whole: saving them all writes the same data back.
        Archive archive = cache.getIndex(0).getArchive(3, false);
        // The raw bytes are kept before saving, because the save has to write back exactly these.
        byte[] data = archive.getFileByName("data").data;
        List<String> before = snapshot(interfaces);
        InterfaceManager manager = new InterfaceManager(cache);
        manager.save(cache);
        assertArrayEquals(data, archive.getFileByName("data").data);
        // The cache is packed and reopened so that the comparison below reads from disk.
        assertTrue(cache.getIndex(0).pack());
        cache.close();

        cache = TestCaches.open(dir);
        assertEquals(before, snapshot(new InterfaceManager(cache).interfaces));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void aJs5CacheOpensListsDrawsAndSavesItsInterfaces(boolean osrs) throws IOException {
        TestCaches.createJs5(dir, osrs);
        cache = TestCaches.open(dir);
        assertFalse(cache.is317());
        assertEquals(osrs, cache.isOsrs());
        // An OSRS cache reports revision -1, the other JS5 cache 671; the same values are expected
        // again after the save.
        assertEquals(osrs ? -1 : 671, cache.getRevision());
        assertSame(osrs ? DefinitionCache.componentCodec : DefinitionCache.componentDecoder, cache.definitionLoader);
        assertEquals(2, cache.scrollBarImages.length);
        assertEquals(2, cache.spriteImages.length);
        assertArrayEquals(new Integer[] { TestCaches.FONT }, cache.fontIds);

        // The detected codec reads every stored component whole and writes it back byte for byte.
        ArchiveIndex index = cache.getIndex(ArchiveIds.workingIndex);
        // Archive ids come back ascending: SMALL, then FULL_JS5.
        assertArrayEquals(new int[] { TestCaches.SMALL, TestCaches.FULL_JS5 }, index.getArchiveIds());
        for (int id : index.getArchiveIds()) {
            for (ArchiveFile file : index.getArchive(id, false).files) {
                // The interface id goes in the high 16 bits and the file id, which is the
                // component index, in the low bits.
                ComponentDefinition definition = new ComponentDefinition((id << 16) + file.getId());
                ByteReader reader = new ByteReader(file.data);
                cache.definitionLoader.decode(cache, definition, reader);
                // No remaining bytes means the decoder consumed the whole file, so a field it
                // skips or reads short is caught here.
                assertEquals(0, reader.remaining());
                assertArrayEquals(file.data, definition.encode());
            }
        }

        List<InterfaceDefinition> interfaces = TestCaches.interfaces(cache);
        // JS5 component ids start again from 0 in each interface, unlike the 317 numbering, which
        // runs across all interfaces.
        assertEquals(List.of("0:0(1:4)", "0:0(1:0(2:3 3:4) 4:3 5:4 6:5 7:6 8:9 9:9)"), TestCaches.trees(interfaces));
        ComponentDefinition outline = interfaces.get(1).getComponent(4).definition;
        assertArrayEquals(new Object[] { 1, "test", 2 }, outline.onClickListener);
        drawsEveryComponent(interfaces.get(1));

        // Saved as the main window saves an interface.
        List<String> before = snapshot(interfaces);
        for (InterfaceDefinition inter : interfaces) {
            Archive archive = index.getArchive(inter.getId(), false);
            // Clearing first removes files left from before, so only components still in the tree
            // remain.
            archive.clearFiles();
            for (Component component : inter.getAllComponents()) {
                archive.putFileData(component.getId(), component.definition.encode(), -1);
            }
        }
        assertTrue(index.pack());
        cache.close();

        cache = TestCaches.open(dir);
        assertEquals(osrs ? -1 : 671, cache.getRevision());
        assertEquals(before, snapshot(TestCaches.interfaces(cache)));
    }

    /**
     * Draws the full interface as MainController.renderCanvas does and finds each component's colours
     * where it stands.
     */
    private void drawsEveryComponent(InterfaceDefinition inter) {
        // The cast assumes that the main window's renderer is drawing into a CanvasBuffer.
        CanvasBuffer buffer = (CanvasBuffer) Main.controller.renderer.currentBuffer;
        buffer.begin();
        // Laying out at 765 x 503 between begin and end is what places and draws the components
        // whose pixels are counted below.
        InterfaceTools.applyWindowSize(inter, 765, 503);
        buffer.end();
        // The fill covers 7200 pixels of the 200 x 120 box, a 180 x 40 area.
        assertEquals(180 * 40, count(buffer, 10, 10, 200, 120, TestCaches.FILL_COLOUR));
        // A one-pixel outline of 120 x 60 has 2 * (120 + 60) - 4 = 356 pixels, because each corner
        // is shared by two edges.
        assertEquals(2 * (120 + 60) - 4, count(buffer, 230, 10, 120, 60, TestCaches.OUTLINE_COLOUR));
        assertTrue(count(buffer, 230, 80, 200, 20, TestCaches.TEXT_COLOUR) > 0);
        assertTrue(count(buffer, 10, 150, 32, 32, TestCaches.SPRITE_COLOUR) > 0);
        assertTrue(count(buffer, 210, 10, 16, 120, TestCaches.SCROLLBAR_COLOUR) > 0);
        // -1 counts any pixel that is not background, because this component's colours are not
        // fixed by a constant.
        assertTrue(count(buffer, 230, 110, 100, 100, -1) > 0);
        // Only the JS5 interface has line components (type 9).
        if (!cache.is317()) {
            assertTrue(count(buffer, 360, 10, 101, 51, TestCaches.LINE_COLOUR) > 0);
            assertTrue(count(buffer, 360, 70, 101, 51, TestCaches.LINE_COLOUR) > 0);
        }
    }

    /**
     * The pixels of the box in the colour, or, for -1, the pixels that are not background.
     */
    private static int count(CanvasBuffer buffer, int x, int y, int width, int height, int colour) {
        int count = 0;
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                // Pixels are stored row by row, so each box must lie inside the buffer or the
                // index runs past the row or the array.
                int pixel = buffer.pixels[row * buffer.getWidth() + column];
                // The two greys count as background, and alpha is added to the colour, so the
                // colour constants give only 24-bit RGB.
                if (colour == -1 ? pixel != 0xFF3A3A3A && pixel != 0xFF262626 : pixel == (0xFF000000 | colour)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Each interface's tree and the encoding of each of its components.
     */
    private List<String> snapshot(List<InterfaceDefinition> interfaces) {
        List<String> snapshot = TestCaches.trees(interfaces);
        for (InterfaceDefinition inter : interfaces) {
            for (Component component : inter.getAllComponents()) {
                // Encoding with the cache's own loader makes the snapshot compare bytes at the
                // detected codec.
                byte[] data = cache.definitionLoader.encode(cache, component.definition);
                snapshot.add(component.getId() + " " + Arrays.toString(data));
            }
        }
        return snapshot;
    }
}
