package unnamed;

import java.util.Arrays;

/**
 * A paletted frame. Palette slot 0 is the transparent colour; a real black is stored as 1. All
 * frames of a group share one palette array.
 */
public final class IndexedSprite extends Sprite2 {

    public int[] palette;
    /**
     * Palette indices, width * height of them, row by row. Read them with & 0xFF.
     */
    public byte[] indices;
    /**
     * Alpha per pixel in the same order as the indices, or null when every pixel is opaque.
     */
    public byte[] alpha;
    public int offsetX;
    public int offsetY;
    public int offsetRight;
    public int offsetBottom;
    /**
     * How the 317 format stores the indices: 0 row by row, 1 column by column.
     */
    public int encoding;

    @Override
    public int[] getPixels() {
        // One pixel per index. Index 0 leaves the pixel at 0, fully transparent, whatever palette
        // slot 0 holds.
        int[] pixels = new int[this.indices.length];
        for (int i = 0; i < pixels.length; i++) {
            int index = this.indices[i] & 0xFF;
            if (index != 0) {
                // Taking the palette entry as RGB, alpha 0x80 with colour 0x112233 gives
                // 0x80112233. Without an alpha array every drawn pixel is opaque.
                pixels[i] = (this.alpha != null ? (this.alpha[i] & 0xFF) << 24 : 0xFF000000) | this.palette[index];
            }
        }
        return pixels;
    }

    @Override
    public boolean hasAlpha() {
        return this.alpha != null;
    }

    /**
     * Gives the index of the colour in the palette, appending it when it is not there yet.
     */
    public int getPaletteIndex(int rgb) {
        // Slot 0 is searched too, so a colour equal to it returns 0 and would draw as transparent.
        for (int i = 0; i < this.palette.length; i++) {
            if (this.palette[i] == rgb) {
                return i;
            }
        }
        // The grown array replaces only this frame's palette. The group's other frames keep the
        // old shared array.
        this.palette = Arrays.copyOf(this.palette, this.palette.length + 1);
        this.palette[this.palette.length - 1] = rgb;
        return this.palette.length - 1;
    }

    @Override
    public int getOffsetX() {
        return this.offsetX;
    }

    @Override
    public int getOffsetY() {
        return this.offsetY;
    }

    /**
     * The margins are the same fields as the offsets, so setting a margin moves the frame.
     */
    @Override
    public int getLeftMargin() {
        return this.offsetX;
    }

    @Override
    public int getTopMargin() {
        return this.offsetY;
    }

    @Override
    public int getRightMargin() {
        return this.offsetRight;
    }

    @Override
    public int getBottomMargin() {
        return this.offsetBottom;
    }

    @Override
    public void setLeftMargin(int margin) {
        this.offsetX = margin;
    }

    @Override
    public void setTopMargin(int margin) {
        this.offsetY = margin;
    }
}
