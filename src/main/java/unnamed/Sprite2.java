package unnamed;

import java.awt.image.BufferedImage;

/**
 * One decoded frame of a sprite group. The width and height are the frame's own size; the
 * offsets and margins place it inside the box of its group.
 */
public abstract class Sprite2 {

    public int width;
    public int height;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The frame as ARGB pixels, row by row, width * height of them, with the alpha byte filled in.
     * Transparent pixels are 0.
     */
    public abstract int[] getPixels();

    /**
     * Whether the frame carries alpha values of its own, so an alpha plane must be written with it.
     */
    public abstract boolean hasAlpha();

    /**
     * The frame as an ARGB image, or null for a frame without pixels.
     */
    public BufferedImage toImage() {
        // No image for an empty frame, since BufferedImage rejects a size of 0.
        if (this.width <= 0 || this.height <= 0) {
            return null;
        }
        // ARGB keeps the alpha, so transparent pixels (0) stay transparent in the image.
        BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        // getPixels must give width * height pixels, row by row, with a scan of width.
        image.setRGB(0, 0, this.width, this.height, this.getPixels(), 0, this.width);
        return image;
    }

    /**
     * A frame without offsets sits at the top left of its box.
     */
    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public int getLeftMargin() {
        return 0;
    }

    public int getTopMargin() {
        return 0;
    }

    public int getRightMargin() {
        return 0;
    }

    public int getBottomMargin() {
        return 0;
    }

    /**
     * Frames without offsets ignore the margins.
     */
    public void setLeftMargin(int margin) {
    }

    /**
     * Ignored, like the left margin.
     */
    public void setTopMargin(int margin) {
    }
}
