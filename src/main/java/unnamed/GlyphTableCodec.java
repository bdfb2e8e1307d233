/*
 * Fills font metrics from a buffer in one of two layouts; encode always returns an empty array. A
 * buffer of exactly 257 bytes holds 256 character widths and a baseline. Any other size holds the
 * widths, then two 256-entry length tables, then two delta-coded tables, from which
 * KerningInterpolator builds a 256 by 256 kerning grid. Both layouts then load the sprite group
 * for the font id and take ascent and descent from the glyph extents.
 */
package unnamed;

public final class GlyphTableCodec implements Codec<FontMetrics> {
    @Override
    public final byte[] encode(DefinitionCache repository, FontMetrics object) {
        return new byte[0];
    }

    @Override
    public final void decode(DefinitionCache repository, FontMetrics fontMetrics, ByteReader header){

        fontMetrics.charWidths = new byte[256];
        // 256 character widths followed by the baseline, without kerning tables
        if (header.getBuffer().length == 257) {
            for (int n = 0; n < fontMetrics.charWidths.length; ++n) {
                // Unsigned values 128 to 255 are stored as negative bytes, so readers must mask
                // them again.
                fontMetrics.charWidths[n] = (byte) header.readUnsignedByte();
            }
            fontMetrics.baseline = header.readUnsignedByte();
        } else {
            for (int n = 0; n < 256; ++n) {
                fontMetrics.charWidths[n] = (byte) header.readUnsignedByte();
            }
            int[] lengths1 = new int[256];
            int[] lengths2 = new int[256];
            for (int i = 0; i < 256; ++i) {
                // Masking keeps each length in 0 to 255, so every row gets a non-negative size.
                lengths1[i] = header.readByte() & 255;
            }
            for (int i = 0; i < 256; ++i) {
                lengths2[i] = header.readByte() & 255;
            }
            // Both delta tables are sized by the first length table
            byte[][] deltas1 = new byte[256][];
            for (int x = 0; x < 256; ++x) {
                deltas1[x] = new byte[lengths1[x]];
                // Each row is a running sum with byte wraparound. For example, input 3, 2, -1
                // gives 3, 5, 4.
                byte accum = 0;
                for (int j = 0; j < deltas1[x].length; ++j) {
                    accum += header.readByte();
                    deltas1[x][j] = accum;
                }
            }
            byte[][] deltas2 = new byte[256][];
            for (int x = 0; x < 256; ++x) {
                deltas2[x] = new byte[lengths1[x]];
                byte accum = 0;
                for (int j = 0; j < deltas2[x].length; ++j) {
                    accum += header.readByte();
                    deltas2[x][j] = accum;
                }
            }
            fontMetrics.kerning = new byte[256][256];
            for (int x = 0; x < 256; ++x) {
                // Rows and columns 32 and 160 are skipped and keep the zero the new array starts
                // with.
                if (x == 32 || x == 160) continue;
                for (int y = 0; y < 256; ++y) {
                    if (y == 32 || y == 160) continue;
                    fontMetrics.kerning[x][y] = (byte) KerningInterpolator.interpolate(deltas1, deltas2, lengths2, fontMetrics.charWidths, lengths1, x, y);
                }
            }
            // For example, entries of 7 and 3 at index 32 give a baseline of 10.
            fontMetrics.baseline = lengths2[32] + lengths1[32];
        }
        SpriteGroup group = repository.loadSpriteGroup(fontMetrics.id);
        // If every glyph has height 0, minY stays Integer.MAX_VALUE and the ascent takes that
        // value.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < 256; ++i) {
            int offsetY;
            // Only glyphs with a non-zero height can lower the minimum, but every glyph can raise
            // the maximum.
            if ((offsetY = group.getSprite(i).getOffsetY()) < minY && group.getSprite(i).getHeight() != 0) {
                minY = offsetY;
            }
            // Only a strictly larger bottom edge replaces the current maximum.
            if (offsetY + group.getSprite(i).getHeight() <= maxY) continue;
            maxY = offsetY + group.getSprite(i).getHeight();
        }
        // With baseline 10, minY 2 and maxY 14 this gives ascent 8 and descent 4.
        fontMetrics.ascent = fontMetrics.baseline - minY;
        fontMetrics.descent = maxY - fontMetrics.baseline;
    }
}
