package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sprite groups made from images as the sprite editor adds them, saved into a test cache and read
 * back: paletted and true-colour JS5 groups, and new groups of a 317 media archive.
 */
class SpriteGroupTest {

    /**
     * The id after the tile group, the highest group in the JS5 cache, which is the id the sprite
     * editor gives a new group. ID + 1 is the next one after that.
     */
    private static final int ID = TestCaches.TILE_GROUP + 1;

    /**
     * A 3 x 2 frame: transparent, black, red, half-transparent green, red, blue; a 2 x 2 frame.
     */
    private static final int[] FIRST = { 0, 0xFF000000, 0xFFFF0000, 0x8000FF00, 0xFFFF0000, 0xFF0000FF };
    private static final int[] SECOND = { 0xFF0000FF, 0, 0xFFFFFFFF, 0xFF000000 };

    @TempDir
    Path dir;

    /**
     * Each test opens this before it is used, and close() needs it to be set.
     */
    private DefinitionCache cache;

    @AfterEach
    void close() {
        cache.close();
    }

    /**
     * Closing and opening again makes the loads below read what was written to the folder, not
     * what this cache still holds.
     */
    private void reopen() throws Exception {
        cache.close();
        cache = TestCaches.open(dir);
    }

    private static BufferedImage image(int width, int height, int... argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }

    /**
     * A 16 x 16 image of a transparent pixel and 255 colours.
     */
    private static BufferedImage colours() {
        int[] argb = new int[256];
        for (int i = 1; i < 256; i++) {
            // These are greys 1 to 255, all distinct and none pure black; for example, i = 2 gives
            // 0xFF020202. Entry 0 stays 0, the transparent pixel.
            argb[i] = 0xFF000000 | i * 0x010101;
        }
        return image(16, 16, argb);
    }

    /**
     * The sizes and margins of a frame.
     */
    private static List<Integer> box(Sprite2 frame) {
        return List.of(frame.getWidth(), frame.getHeight(), frame.getLeftMargin(), frame.getTopMargin(),
                frame.getRightMargin(), frame.getBottomMargin());
    }

    @Test
    void aPalettedJs5GroupKeepsItsPixelsMarginsAndAlpha() throws Exception {
        TestCaches.createJs5(dir);
        cache = TestCaches.open(dir);
        SpriteGroup group = new SpriteGroup(ID);
        assertTrue(group.addImage(image(3, 2, FIRST), false, true));
        assertTrue(group.addImage(image(2, 2, SECOND), false, true));
        group.groupWidth = 10;
        group.groupHeight = 9;
        group.sprites.get(1).setLeftMargin(3);
        group.sprites.get(1).setTopMargin(4);
        assertTrue(cache.saveSpriteGroup(group));
        // 255 colours and the transparent slot fill a palette; one colour more is refused.
        SpriteGroup full = new SpriteGroup(ID + 1);
        assertTrue(full.addImage(colours(), false, true));
        assertTrue(cache.saveSpriteGroup(full));
        // The palette is full, so addImage throws rather than returning false.
        assertThrows(IllegalAccessException.class, () -> full.addImage(image(1, 1, 0xFF123456), false, true));
        // Only the refused image goes; the group keeps its frame.
        assertArrayEquals(colours().getRGB(0, 0, 16, 16, null, 0, 16), full.sprites.get(0).getPixels());
        reopen();

        assertArrayEquals(colours().getRGB(0, 0, 16, 16, null, 0, 16),
                cache.loadSpriteGroup(ID + 1).sprites.get(0).getPixels());
        // A stored black is the colour 1, since palette slot 0 is the transparent one.
        SpriteGroup loaded = cache.loadSpriteGroup(ID);
        assertEquals(List.of(10, 9, 2), List.of(loaded.groupWidth, loaded.groupHeight, loaded.sprites.size()));
        // Pixel 0 stays 0, and only the black moves to 1; the other colours and the green's 0x80
        // alpha are kept.
        assertArrayEquals(new int[] { 0, 0xFF000001, 0xFFFF0000, 0x8000FF00, 0xFFFF0000, 0xFF0000FF },
                loaded.sprites.get(0).getPixels());
        assertArrayEquals(new int[] { 0xFF0000FF, 0, 0xFFFFFFFF, 0xFF000001 }, loaded.sprites.get(1).getPixels());
        // The frame sits at 0, 0 in the 10 x 9 group, so it has 10 - 3 = 7 to the right and 9 - 2
        // = 7 below. The second frame at 3, 4 has 10 - 2 - 3 = 5 and 9 - 2 - 4 = 3.
        assertEquals(List.of(3, 2, 0, 0, 7, 7), box(loaded.sprites.get(0)));
        assertEquals(List.of(2, 2, 3, 4, 5, 3), box(loaded.sprites.get(1)));

        // Below revision 464 groups are written without alpha: the green comes back opaque.
        cache.setRevision(414);
        assertTrue(cache.saveSpriteGroup(loaded));
        // Pixel 3 is the half-transparent green of FIRST.
        assertEquals(0xFF00FF00, cache.loadSpriteGroup(ID).sprites.get(0).getPixels()[3]);
    }

    @Test
    void aTrueColourGroupKeepsOneImageWithItsAlpha() throws Exception {
        TestCaches.createJs5(dir);
        cache = TestCaches.open(dir);
        // Clear and opaque pixels only: the alpha plane must still be written.
        int[] pixels = { 0, 0xFFFF8000, 0xFF000000, 0xFF123456 };
        SpriteGroup group = new SpriteGroup(ID);
        assertTrue(group.addImage(image(2, 2, new int[4]), true, true));
        // A true-colour group holds one image: a second one is refused with false, and
        // replaceImage swaps the first instead.
        assertFalse(group.addImage(image(2, 2, pixels), true, true));
        assertTrue(group.replaceImage(0, image(2, 2, pixels), true));
        assertTrue(cache.saveSpriteGroup(group));
        // A group stored as PNG: format byte 1, the PNG, then the trailer of an RGB group.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(1);
        ImageIO.write(image(2, 2, pixels), "png", png);
        png.write(new byte[] { (byte) 0x80, 1 });
        // This is written straight into the archive, not through saveSpriteGroup, so the load
        // below meets the PNG form.
        cache.getIndex(ArchiveIds.SPRITES).getOrCreateArchive(ID + 1, -1).putFileData(0, png.toByteArray(), -1);
        assertTrue(cache.getIndex(ArchiveIds.SPRITES).pack());
        reopen();

        // The group saved by the program and the hand-written PNG group must both load as one
        // true-colour frame with the same pixels.
        for (int id : new int[] { ID, ID + 1 }) {
            SpriteGroup loaded = cache.loadSpriteGroup(id);
            assertEquals(List.of(true, 1), List.of(loaded.isRgb(), loaded.sprites.size()));
            assertArrayEquals(pixels, loaded.sprites.get(0).getPixels());
            // Saved again in its own format.
            assertTrue(cache.saveSpriteGroup(loaded));
            assertArrayEquals(pixels, cache.loadSpriteGroup(id).sprites.get(0).getPixels());
        }
    }

    @Test
    void a317MediaArchiveKeepsTwoNewGroups() throws Exception {
        TestCaches.create317(dir);
        cache = TestCaches.open(dir);
        SpriteGroup one = cache.createSpriteGroup("first.dat", image(3, 2, FIRST), false);
        // A group made without a name loads by the name "group_" + its id.
        SpriteGroup two = cache.createSpriteGroup(null, image(2, 2, SECOND), false);
        assertTrue(two.addImage(image(3, 2, FIRST), false, true));
        two.groupWidth = 10;
        two.groupHeight = 9;
        two.sprites.get(1).setLeftMargin(3);
        two.sprites.get(1).setTopMargin(4);
        assertTrue(cache.saveSpriteGroup(two));
        // The 317 palette size byte counts slot 0, so 256 entries cannot be written.
        SpriteGroup full = new SpriteGroup(two.id);
        full.addImage(colours(), false, true);
        // The refused save has the same id as two, yet two's frames still load below, so the
        // failed save left the stored group as it was.
        assertFalse(cache.saveSpriteGroup(full));
        // A group whose name the program does not know keeps its stored name when saved.
        assertTrue(cache.saveSpriteGroup(cache.loadSpriteGroupByName("tile")));
        reopen();

        // No alpha in this format: the green comes back opaque.
        int[] black = { 0, 0xFF000001, 0xFFFF0000, 0xFF00FF00, 0xFFFF0000, 0xFF0000FF };
        SpriteGroup loaded = cache.loadSpriteGroupByName("first");
        // A group of one frame takes the frame's size as its group size.
        assertEquals(List.of(one.id, 1, 3, 2),
                List.of(loaded.id, loaded.sprites.size(), loaded.groupWidth, loaded.groupHeight));
        assertArrayEquals(black, loaded.sprites.get(0).getPixels());
        loaded = cache.loadSpriteGroupByName("group_" + two.id);
        assertEquals(List.of(two.id, 2, 10, 9),
                List.of(loaded.id, loaded.sprites.size(), loaded.groupWidth, loaded.groupHeight));
        assertArrayEquals(new int[] { 0xFF0000FF, 0, 0xFFFFFFFF, 0xFF000001 }, loaded.sprites.get(0).getPixels());
        assertArrayEquals(black, loaded.sprites.get(1).getPixels());
        // The 3 x 2 frame at 3, 4 in the 10 x 9 group has 10 - 3 - 3 = 4 to the right and 9 - 2 -
        // 4 = 3 below.
        assertEquals(List.of(3, 2, 3, 4, 4, 3), box(loaded.sprites.get(1)));
        // The re-saved "tile" group keeps its single frame.
        assertEquals(1, cache.loadSpriteGroupByName("tile").sprites.size());
    }
}
