package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Fonts as the interface drawing loads them: the metrics record and 256-frame glyph group of a JS5
 * font (both record layouts, with and without kerning), a 414 font measured on its glyphs, and a
 * 317 font read from the title archive.
 */
class FontTest {

    @TempDir
    Path dir;

    private DefinitionCache cache;

    @AfterEach
    void close() {
        cache.close();
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void aJs5FontLoadsItsWidthsLineHeightAndKerning(boolean osrs) throws Exception {
        TestCaches.createJs5(dir, osrs);
        cache = TestCaches.open(dir);
        assertArrayEquals(new Integer[] { TestCaches.FONT }, cache.fontIds);
        assertEquals(256, new SpriteGroup(TestCaches.FONT).loadFrom(cache));
        FontMetrics font = cache.loadFontMetrics(TestCaches.FONT);
        // Line height 10; the newer record stores ascent 8 and descent 2, the OSRS one (257 bytes)
        // has them measured on the 4 x 7 glyphs.
        assertEquals(osrs ? List.of(5, 10, 10, -3) : List.of(5, 10, 8, 2),
                List.of(font.getCharWidth('A'), font.baseline, font.ascent, font.descent));

        // The kerned record replaces file 0 of the font's archive in index 13, and loading again
        // reads the new layout over the old one.
        cache.getIndex(13).getArchive(TestCaches.FONT, false).putFileData(0, kerned(osrs), -1);
        font = cache.loadFontMetrics(TestCaches.FONT);
        // 'A' and 'B' share rows 3 and 4, where the free pixels sum to 1+1 and 2+4, so the pair
        // closes by the smaller, 2. 'B' then 'A' gives 4+0 and 3+0, so 3. "AB" is then 5 + 5 - 2 =
        // 8, and the baseline is 4 + 9 = 13.
        assertEquals(List.of(13, -2, -3, 8), List.of(font.baseline, (int) font.kerning['A']['B'],
                (int) font.kerning['B']['A'], font.getTaggedWidth("AB", null)));
        // The euro sign, as a character or an entity, is measured and kerned as glyph 128.
        assertEquals(List.of(5, 5, 1, "\u20acA..."), List.of(font.getTaggedWidth("A\u20ac", null),
                font.getTaggedWidth("A<euro>", null), font.wrapText("A<euro>", new int[] { 9 }, new String[1], null),
                font.truncateToWidth("\u20acAB", 7, null)));
    }

    /**
     * The font's record with kerning tables: 'A' covers rows 2 to 4 with 0 free pixels on its left
     * and 3, 1, 2 on its right; 'B' rows 3 to 5, left 1, 4, 4 and right 4, 3, 9; the space rows 4 to
     * 12 (the line height is the space's first row plus its row count). Rows are delta-coded.
     */
    private static byte[] kerned(boolean osrs) {
        byte[][] left = new byte[256][];
        byte[][] right = new byte[256][];
        left['A'] = new byte[] { 0, 0, 0 };
        // Each table is a running sum: { 3, -2, 1 } gives 3, 1, 2, and the 'B' tables give 1, 4, 4
        // and 4, 3, 9.
        right['A'] = new byte[] { 3, -2, 1 };
        left['B'] = new byte[] { 1, 3, 0 };
        right['B'] = new byte[] { 4, -1, 6 };
        left[' '] = right[' '] = new byte[9];
        byte[] first = new byte[256];
        first['A'] = 2;
        first['B'] = 3;
        first[' '] = 4;
        ByteWriter out = new ByteWriter(1100);
        // Only the newer record starts with this short, which is the one byte by which the two
        // layouts differ in front.
        if (!osrs) {
            out.writeShort(1);
        }
        for (int c = 0; c < 256; c++) {
            // Every glyph is 5 wide, so the widths in the assertions are multiples of 5 less the
            // kerning.
            out.writeByte(5);
        }
        for (int c = 0; c < 256; c++) {
            // One row count per glyph, taken from the left table; the right table of the same
            // glyph must be as long.
            out.writeByte(left[c] == null ? 0 : left[c].length);
        }
        out.writeBytes(first);
        // All left tables come first and then all right tables, each in glyph order, with absent
        // glyphs adding no bytes.
        for (byte[][] table : new byte[][][] { left, right }) {
            for (byte[] rows : table) {
                out.writeBytes(rows == null ? new byte[0] : rows);
            }
        }
        if (!osrs) {
            // The newer record ends with the stored ascent 8 and descent 2 that the first
            // assertions expect.
            out.writeBytes(new byte[] { 0, 0, 8, 2 });
        }
        return out.toByteArray();
    }

    @Test
    void a414FontIsMeasuredOnItsGlyphs() throws Exception {
        TestCaches.createJs5(dir);
        cache = TestCaches.open(dir);
        // The space drawn 2 pixels down and 'g' 3: the 4 x 7 glyphs reach from row 0 to row 10.
        SpriteGroup glyphs = cache.loadSpriteGroup(TestCaches.FONT);
        glyphs.sprites.get(' ').setTopMargin(2);
        glyphs.sprites.get('g').setTopMargin(3);
        // The moved glyphs are saved to the cache, so the decode below measures them as stored.
        assertTrue(cache.saveSpriteGroup(glyphs));

        FontMetrics font = new FontMetrics(TestCaches.FONT);
        // The reader is empty, so every metric comes from the glyph sprites alone.
        new IndexedSpriteCodec().decode(cache, font, new ByteReader(new byte[0]));
        // The line ends below the space's glyph, at 9.
        assertEquals(List.of(4, 3, 9, 9, 1), List.of(font.getCharWidth('g'), font.glyphY['g'], font.baseline,
                font.ascent, font.descent));
        assertEquals(List.of(1, 0), List.of((int) font.glyphPixels['A'][0], (int) font.glyphPixels['A'][5]));
    }

    @Test
    void a317FontReadsItsGlyphsFromTheTitleArchive() throws Exception {
        TestCaches.create317(dir);
        // Group size, a palette of 2, then per glyph x, y, width, height and layout: 'A' is 3 x 4,
        // 1 down, stored column by column; 'i' 1 x 5 row by row; the other glyphs are empty.
        ByteWriter index = new ByteWriter(2000);
        index.writeBytes(new byte[] { 0, 3, 0, 5, 2, -1, -1, -1 });
        ByteWriter data = new ByteWriter(20);
        data.writeShort(0);
        for (int c = 0; c < 256; c++) {
            if (c == 'A') {
                index.writeBytes(new byte[] { 0, 1, 0, 3, 0, 4, 1 });
                // Column by column, 'A' is 0 1 1 1, 1 0 1 0, 0 0 0 0. The load turns this into
                // rows, as asserted below, and the third column is empty.
                data.writeBytes(new byte[] { 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0 });
            } else if (c == 'i') {
                index.writeBytes(new byte[] { 0, 0, 0, 1, 0, 5, 0 });
                data.writeBytes(new byte[] { 1, 0, 1, 1, 1 });
            } else {
                index.writeBytes(new byte[7]);
            }
        }
        // This opens without TestCaches.open, because only the title archive is written here.
        cache = new DefinitionCache(dir.toString());
        Archive title = cache.getIndex(0).getArchive(1, false);
        title.putFile("p11_full.dat", data.toByteArray());
        title.putFile("index.dat", index.toByteArray());
        assertTrue(cache.getIndex(0).pack());
        // Closing and reopening makes the font come from the packed archive rather than from
        // memory.
        cache.close();

        cache = TestCaches.open(dir);
        FontMetrics font = cache.loadFontMetrics(cache.fontIds[0]);
        assertArrayEquals(new byte[] { 0, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0 }, font.glyphPixels['A']);
        // Advances: width + 2, less one per empty edge column ('A' on its right); the space takes
        // the advance of 'i'; the line height is the tallest glyph's.
        assertEquals(List.of(3, 1, 4, 3, 3, 5), List.of(font.getCharWidth('A'), font.glyphY['A'],
                font.advanceWidths['A'], font.advanceWidths['i'], font.getTextWidth(" "), font.baseline));
        // The euro sign is measured on the glyph it is drawn with, 128, empty here.
        assertEquals(3, font.getTextWidth("i\u20ac"));
    }
}
