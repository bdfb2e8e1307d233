package unnamed;

/**
 * A sprite of the toolkit: the ARGB pixels of one frame placed in the box of its group, drawn
 * into the toolkit's current buffer. Pixels with alpha 0 are transparent; the others are blended
 * by their alpha. A tint colour multiplies each pixel's colour and alpha by its own, so opaque
 * white (-1) leaves the sprite unchanged.
 */
public final class Sprite {

    private final PureJavaToolkit toolkit;
    private final int[] pixels;
    private final int rasterWidth;
    private final int rasterHeight;
    private final int offsetX;
    private final int offsetY;
    private final int width;
    private final int height;
    /**
     * False for a sprite drawn without its alpha: every pixel that is not transparent is opaque.
     */
    private final boolean alpha;

    /**
     * @param pixels       the frame's ARGB pixels, rasterWidth * rasterHeight of them.
     * @param offsetX      where the frame starts in the box.
     * @param width        the width of the box.
     */
    public Sprite(PureJavaToolkit toolkit, int[] pixels, int rasterWidth, int rasterHeight, int offsetX, int offsetY, int width, int height, boolean alpha) {
        this.toolkit = toolkit;
        this.pixels = pixels;
        this.rasterWidth = rasterWidth;
        this.rasterHeight = rasterHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
    }

    /**
     * The width of the sprite's box, margins included.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The height of the sprite's box, margins included.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Draws the sprite with its box at (x, y).
     */
    public void draw(int x, int y) {
        drawTinted(x, y, 0, -1);
    }

    /**
     * Draws the sprite tinted with its box at (x, y). The mode is the blend mode; 0, the one the
     * callers use, blends by alpha.
     */
    public void drawTinted(int x, int y, int mode, int tint) {
        // The frame's pixels land offsetX, offsetY inside the box; the margins around them draw
        // nothing.
        for (int row = 0; row < rasterHeight; row++) {
            for (int column = 0; column < rasterWidth; column++) {
                plot(x + offsetX + column, y + offsetY + row, pixels[row * rasterWidth + column], tint);
            }
        }
    }

    /**
     * Draws the sprite's box stretched over the box at (x, y) of the given size.
     */
    public void drawScaled(int x, int y, int width, int height) {
        drawScaledTinted(x, y, width, height, -1);
    }

    public void drawScaledTinted(int x, int y, int width, int height, int tint) {
        // A height of 0 or less draws nothing, so the division below never divides by 0.
        for (int row = 0; row < height; row++) {
            // Maps the drawn row to a box row, then to a frame row. A box 32 high drawn 64 high
            // reads box row 5 at row 10, which is frame row 3 with offsetY 2. Rows in the margins
            // are skipped.
            int sourceRow = row * this.height / height - offsetY;
            if (sourceRow < 0 || sourceRow >= rasterHeight) {
                continue;
            }
            for (int column = 0; column < width; column++) {
                int sourceColumn = column * this.width / width - offsetX;
                if (sourceColumn >= 0 && sourceColumn < rasterWidth) {
                    plot(x + column, y + row, pixels[sourceRow * rasterWidth + sourceColumn], tint);
                }
            }
        }
    }

    /**
     * Draws the sprite's box centred on (centreX, centreY), scaled by scale / 4096 and turned
     * clockwise by angle, in steps of 1/16384 of a turn.
     */
    public void drawRotated(float centreX, float centreY, int scale, int angle) {
        drawRotatedTinted(centreX, centreY, scale, angle, -1);
    }

    public void drawRotatedTinted(float centreX, float centreY, int scale, int angle, int tint) {
        // Also keeps the division by scale below from dividing by 0.
        if (scale <= 0) {
            return;
        }
        // A turn is 16384 steps, so 4096 is a quarter turn.
        double radians = angle * Math.PI / 8192;
        // Scaled by 4096 / scale because these map buffer pixels back to the box: at scale 8192, a
        // pixel 10 from the centre reads the box 5 from its centre.
        double cos = Math.cos(radians) * 4096 / scale;
        double sin = Math.sin(radians) * 4096 / scale;
        // Half the box's diagonal, scaled, plus 1, so a square this far round the centre covers
        // the box at any angle. A 30x40 box at scale 4096 gives 26.
        int reach = (int) Math.ceil(Math.sqrt((double) width * width + (double) height * height) / 2 * scale / 4096) + 1;
        int left = (int) Math.floor(centreX) - reach;
        int top = (int) Math.floor(centreY) - reach;
        for (int y = top; y <= top + 2 * reach; y++) {
            for (int x = left; x <= left + 2 * reach; x++) {
                // Each buffer pixel is turned back into the sprite's box.
                double dx = x + 0.5 - centreX;
                double dy = y + 0.5 - centreY;
                // The inverse turn of the offset, measured from the box's centre.
                int column = (int) Math.floor(dx * cos + dy * sin + width / 2.0) - offsetX;
                int row = (int) Math.floor(dy * cos - dx * sin + height / 2.0) - offsetY;
                if (column >= 0 && column < rasterWidth && row >= 0 && row < rasterHeight) {
                    plot(x, y, pixels[row * rasterWidth + column], tint);
                }
            }
        }
    }

    /**
     * Repeats the sprite's box over the box at (x, y) of the given size, starting at its top
     * left; the last row and column of copies can reach past it, so the caller clips to it.
     */
    public void drawTiled(int x, int y, int width, int height) {
        drawTiledTinted(x, y, width, height, 0, -1);
    }

    public void drawTiledTinted(int x, int y, int width, int height, int mode, int tint) {
        // A step of 0 would never end the loops.
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        for (int tileY = y; tileY < y + height; tileY += this.height) {
            for (int tileX = x; tileX < x + width; tileX += this.width) {
                drawTinted(tileX, tileY, mode, tint);
            }
        }
    }

    private void plot(int x, int y, int argb, int tint) {
        int pixelAlpha = argb >>> 24;
        // Alpha 0 stays transparent even for a sprite drawn without alpha.
        if (pixelAlpha == 0) {
            return;
        }
        if (!alpha) {
            pixelAlpha = 255;
        }
        if (tint != -1) {
            // Each part is multiplied by (tint part + 1) / 256, so 255 keeps it and 0 clears it;
            // 200 tinted by 128 gives 100.
            pixelAlpha = pixelAlpha * ((tint >>> 24) + 1) >> 8;
            int red = (argb >> 16 & 0xFF) * ((tint >> 16 & 0xFF) + 1) >> 8;
            int green = (argb >> 8 & 0xFF) * ((tint >> 8 & 0xFF) + 1) >> 8;
            int blue = (argb & 0xFF) * ((tint & 0xFF) + 1) >> 8;
            argb = red << 16 | green << 8 | blue;
        }
        // The pixel's own alpha byte is replaced by the one worked out above.
        toolkit.plot(x, y, pixelAlpha << 24 | argb & 0xFFFFFF, 1);
    }

    /**
     * Outlines the opaque parts of an ARGB image: every transparent pixel next to (left, right,
     * above or below) an opaque one takes the colour.
     */
    public static void outline(int[] pixels, int width, int height, int argb) {
        // Reads a copy, so pixels outlined here do not count as opaque and the outline stays one
        // pixel wide.
        int[] source = pixels.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (source[i] == 0 && (x > 0 && source[i - 1] != 0 || x < width - 1 && source[i + 1] != 0
                        || y > 0 && source[i - width] != 0 || y < height - 1 && source[i + width] != 0)) {
                    pixels[i] = argb;
                }
            }
        }
    }

    /**
     * Gives an ARGB image a shadow: every transparent pixel whose upper left neighbour is opaque
     * takes the colour.
     */
    public static void shadow(int[] pixels, int width, int height, int argb) {
        // Runs from the bottom right upwards, so a pixel set here is never read as an opaque
        // neighbour and the shadow stays one pixel deep. Row 0 and column 0 have no upper left
        // neighbour.
        for (int y = height - 1; y > 0; y--) {
            for (int x = width - 1; x > 0; x--) {
                int i = y * width + x;
                if (pixels[i] == 0 && pixels[i - width - 1] != 0) {
                    pixels[i] = argb;
                }
            }
        }
    }
}
