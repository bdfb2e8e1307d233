/*
 * Builds font metrics from the sprite group of the font id and never reads the buffer; encode
 * returns an empty array. Per-sprite offsets, widths and heights are gathered in sprite order. A
 * palette index taken from sprite 0 turns each of the first 256 sprites' index arrays into a 0/1
 * mask. Baseline comes from glyph 32, and ascent and descent come from the vertical extremes of
 * those 256 glyphs.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

public final class IndexedSpriteCodec implements Codec<FontMetrics> {
    @Override
    public final byte[] encode(DefinitionCache repository, FontMetrics object) {
        return new byte[0];
    }

    @Override
    public final void decode(DefinitionCache repository, FontMetrics fontMetrics, ByteReader header){
        SpriteGroup group = repository.loadSpriteGroup(fontMetrics.id);

        List glyphXs = new LinkedList();
        LinkedList glyphYs = new LinkedList();
        List widths = new LinkedList();
        List visibleHeights = new LinkedList();
        group.sprites.forEach((sprite) -> {
            glyphXs.add(sprite.getOffsetX());
            glyphYs.add(sprite.getOffsetY());
            // Widths above 127 wrap to negative bytes.
            widths.add((byte)sprite.getWidth());
            visibleHeights.add(sprite.getHeight());
        });
        fontMetrics.glyphX = ArrayConverter.toIntArray((Integer[])glyphXs.toArray(new Integer[0]));
        fontMetrics.glyphY = ArrayConverter.toIntArray((Integer[])glyphYs.toArray(new Integer[0]));
        fontMetrics.charWidths = ArrayConverter.toByteArray((Byte[])widths.toArray(new Byte[0]));
        // Only sprite 0's palette is consulted, and the chosen index is applied to every glyph.
        int[] palette = ((IndexedSprite)group.getSprite(0)).palette;
        // If no entry from index 1 onward equals 1, index 0 is the one masked out.
        byte shadowIdx = 0;

        // Last palette index whose colour value is 1
        for(int i = 1; i < palette.length; ++i) {
            if (palette[i] == 1) {
                shadowIdx = (byte)i;
            }
        }

        int topmostPixel = Integer.MAX_VALUE;
        int bottommostPixel = Integer.MIN_VALUE;
        fontMetrics.glyphPixels = new byte[256][];

        // The group needs at least 256 sprites, or the array and list lookups below fail.
        for(int i = 0; i < 256; ++i) {
            if (fontMetrics.glyphY[i] < topmostPixel) {
                topmostPixel = fontMetrics.glyphY[i];
            }

            if (fontMetrics.glyphY[i] + (Integer)visibleHeights.get(i) > bottommostPixel) {
                bottommostPixel = fontMetrics.glyphY[i] + (Integer)visibleHeights.get(i);
            }

            byte[] pixels;
            // The mask is written into the index array obtained from the sprite, and that same
            // array is stored as the glyph pixels.
            int l = (pixels = ((IndexedSprite)group.getSprite(i)).indices).length;

            // Turn the sprite into a mask: 0 where the pixel uses that index, 1 elsewhere
            for(int j = 0; j < l; ++j) {
                pixels[j] = pixels[j] == shadowIdx ? 0 : (byte)1;
            }

            fontMetrics.glyphPixels[i] = pixels;
        }

        // For example, a space glyph at y 2 with height 10 gives baseline 12. With a topmost pixel
        // of 0, the ascent is 12.
        fontMetrics.baseline = fontMetrics.glyphY[32] + (Integer)visibleHeights.get(32);
        fontMetrics.ascent = fontMetrics.baseline - topmostPixel;
        fontMetrics.descent = bottommostPixel - fontMetrics.baseline;
    }
}
