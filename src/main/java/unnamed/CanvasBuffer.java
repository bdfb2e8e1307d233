package unnamed;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelFormat;

/**
 * The pixel buffer of one canvas: an ARGB raster the toolkit draws into, with the clip box that
 * limits the drawing. A frame begins by clearing the raster to the background and ends by
 * writing it onto the canvas at (0, 0), one pixel per canvas pixel, so positions on the canvas
 * are positions in the raster. A buffer without a canvas is drawn into only.
 */
public final class CanvasBuffer extends ToolkitWidget<PureJavaToolkit> {

    private final Canvas canvas;
    /**
     * width * height pixels, row by row.
     */
    public int[] pixels = new int[0];
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;

    public CanvasBuffer(PureJavaToolkit toolkit, Canvas canvas, int width, int height) {
        super(toolkit);
        this.canvas = canvas;
        resize(width, height);
    }

    /**
     * Widens the clip box to the whole raster; the pixels stay as they are.
     */
    @Override
    public void reset() {
        clipLeft = 0;
        clipTop = 0;
        clipRight = width;
        clipBottom = height;
    }

    /**
     * Gives the raster a new size, cleared to transparent black, and resets the clip.
     */
    @Override
    public void resize(int w, int h) {
        // A negative size is treated as 0.
        width = Math.max(0, w);
        height = Math.max(0, h);
        pixels = new int[width * height];
        reset();
    }

    /**
     * Resets the clip and clears the raster to the background {@link BackgroundSettings#mode}
     * names: a grid (0) or black (1).
     */
    @Override
    public void begin() {
        reset();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Mode 0 draws grid lines every 16 pixels, and any other mode clears to black.
                boolean line = BackgroundSettings.mode == 0 && (x % 16 == 0 || y % 16 == 0);
                pixels[y * width + x] = line ? 0xFF3A3A3A : BackgroundSettings.mode == 0 ? 0xFF262626 : 0xFF000000;
            }
        }
    }

    /**
     * Ends the frame by writing it onto the canvas.
     */
    @Override
    public void end() {
        draw();
    }

    /**
     * Writes the raster onto the canvas at (0, 0) and clears the part of the canvas it does not
     * cover. Runs on the JavaFX thread.
     */
    @Override
    public void draw() {
        if (canvas == null) {
            return;
        }
        GraphicsContext graphics = canvas.getGraphicsContext2D();
        // The whole canvas is cleared first so no part outside the raster keeps the last frame.
        graphics.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // A raster larger than the canvas is cropped, and its rows are still width pixels apart.
        int w = Math.min(width, (int) canvas.getWidth());
        int h = Math.min(height, (int) canvas.getHeight());
        if (w > 0 && h > 0) {
            graphics.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, width);
        }
    }
}
