package unnamed;

import javafx.scene.canvas.Canvas;

/**
 * The toolkit that draws in plain Java: each canvas gets a {@link CanvasBuffer}, and every
 * primitive, sprite, glyph and model face is written into the raster of the buffer selected
 * last, inside its clip box. Colours are ARGB; where a blend mode is given, 0 writes the colour
 * opaque and 1 blends it by its alpha byte. The models are drawn by a plain stand-in for the
 * renderer ({@link RenderableModel}, {@link Renderer}).
 */
public final class PureJavaToolkit extends CanvasRenderer {

    /**
     * Scratch space of the model stand-in.
     */
    public final SceneBuffers scene;
    private Texture camera = new Texture();
    private ModelProjector projection = new ModelProjector();
    private int originX;
    private int originY;

    /**
     * Creates the buffer of the canvas, sized to it, and selects it.
     */
    public PureJavaToolkit(Canvas canvas) {
        this.scene = new SceneBuffers(this);
        cacheBuffer(canvas);
        selectBuffer(canvas);
    }

    /**
     * @param canvas the canvas the buffer shows on, or null for a buffer that is only drawn into.
     */
    @Override
    protected ToolkitWidget createBuffer(Canvas canvas) {
        // A buffer without a canvas is 0 x 0 until it is resized.
        return canvas == null ? new CanvasBuffer(this, null, 0, 0) : new CanvasBuffer(this, canvas, (int) canvas.getWidth(), (int) canvas.getHeight());
    }

    private CanvasBuffer buffer() {
        return (CanvasBuffer) currentBuffer;
    }

    /**
     * Draws a vertical line of length pixels down from (x, y).
     */
    @Override
    public void drawVerticalLine(int x, int y, int length, int color, int mode) {
        // A length of 0 or less draws nothing, because fillBox's loop is empty.
        fillBox(x, y, x + 1, y + length, color, mode);
    }

    /**
     * Draws a horizontal line of length pixels right from (x, y).
     */
    @Override
    public void drawHorizontalLine(int x, int y, int length, int color, int mode) {
        fillBox(x, y, x + length, y + 1, color, mode);
    }

    /**
     * Draws a one-pixel line from (x1, y1) to (x2, y2), both ends included.
     */
    @Override
    public void drawLine(int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        // dy is kept negative, so error combines both axes. A step is taken on each axis whose
        // test passes, and both tests pass on a diagonal.
        int dy = -Math.abs(y2 - y1);
        int stepX = x1 < x2 ? 1 : -1;
        int stepY = y1 < y2 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            // Mode 1 blends each pixel by the colour's alpha.
            plot(x1, y1, color, 1);
            if (x1 == x2 && y1 == y2) {
                return;
            }
            int doubled = 2 * error;
            if (doubled >= dy) {
                error += dy;
                x1 += stepX;
            }
            if (doubled <= dx) {
                error += dx;
                y1 += stepY;
            }
        }
    }

    /**
     * Draws the outline of the rectangle at (x, y) of the given size.
     */
    @Override
    public void drawRect(int x, int y, int width, int height, int color, int mode) {
        if (width <= 0 || height <= 0) {
            return;
        }
        fillBox(x, y, x + width, y + 1, color, mode);
        // A one-row rectangle skips the bottom edge, so no pixel is blended twice.
        if (height > 1) {
            fillBox(x, y + height - 1, x + width, y + height, color, mode);
        }
        // The sides span only the rows between the top and bottom edges, so the corners are not
        // drawn again.
        fillBox(x, y + 1, x + 1, y + height - 1, color, mode);
        // A one-column rectangle skips the right side, since the left side already covers it.
        if (width > 1) {
            fillBox(x + width - 1, y + 1, x + width, y + height - 1, color, mode);
        }
    }

    /**
     * Fills the rectangle at (x, y) of the given size.
     */
    @Override
    public void fillRect(int x, int y, int width, int height, int color, int mode) {
        fillBox(x, y, x + width, y + height, color, mode);
    }

    /**
     * Draws a line lineWidth pixels thick from (x1, y1) to (x2, y2).
     */
    @Override
    public void drawThickLine(int x1, int y1, int x2, int y2, int color, int lineWidth) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            // A zero-length line becomes a blended square lineWidth wide. For example, lineWidth 3
            // covers x1 - 1 to x1 + 1.
            fillBox(x1 - lineWidth / 2, y1 - lineWidth / 2, x1 - lineWidth / 2 + lineWidth, y1 - lineWidth / 2 + lineWidth, color, 1);
            return;
        }
        // The line runs between pixel centres; the normal is half the width long.
        float normalX = -dy / length * lineWidth / 2;
        float normalY = dx / length * lineWidth / 2;
        float startX = x1 + 0.5f;
        float startY = y1 + 0.5f;
        float endX = x2 + 0.5f;
        float endY = y2 + 0.5f;
        // Two triangles together make the quad around the line.
        scene.renderer.fillTriangle(startX + normalX, startY + normalY, endX + normalX, endY + normalY, endX - normalX, endY - normalY, color);
        scene.renderer.fillTriangle(startX + normalX, startY + normalY, endX - normalX, endY - normalY, startX - normalX, startY - normalY, color);
    }

    /**
     * Turns a decoded frame into a sprite placed in the box of its group.
     *
     * @param alpha whether the frame's alpha values are kept; otherwise its pixels are opaque.
     */
    @Override
    public Sprite loadSprite(Sprite2 sprite, boolean alpha) {
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        // A sprite without pixels becomes 0 x 0. The outer box below still uses the frame's own
        // width and height.
        int[] pixels = width > 0 && height > 0 ? sprite.getPixels() : new int[0];
        if (pixels.length == 0) {
            width = 0;
            height = 0;
        }
        return new Sprite(this, pixels, width, height, sprite.getOffsetX(), sprite.getOffsetY(),
                sprite.getOffsetX() + sprite.getWidth() + sprite.getRightMargin(), sprite.getOffsetY() + sprite.getHeight() + sprite.getBottomMargin(), alpha);
    }

    /**
     * Makes a square sprite of ARGB colours, row by row.
     */
    @Override
    public Sprite createTexture(int[] colours) {
        // The side is the floor of the square root: 4096 colours give 64, and so do 4100.
        int side = (int) Math.sqrt(colours.length);
        return new Sprite(this, colours, side, side, 0, 0, side, side, true);
    }

    @Override
    public BitmapFont createFont(FontMetrics metrics, IndexedSprite[] glyphs, boolean alpha) {
        return new BitmapFont(this, metrics, glyphs, alpha);
    }

    /**
     * Makes a model to draw. The stand-in draws faces flat, so it takes no functions, features or
     * lighting from the flags, feature mask, ambient and contrast.
     */
    @Override
    public RenderableModel createModel(ArrayConverter model, int flags, int features, int ambient, int contrast) {
        return new RenderableModel(this, model);
    }

    /**
     * Narrows the clip box to its overlap with the box from (left, top) to (right, bottom), right
     * and bottom excluded.
     */
    @Override
    public void clipRect(int left, int top, int right, int bottom) {
        CanvasBuffer buffer = buffer();
        // Clip boxes only shrink. Only reset or setViewport widen them again. The origin is added
        // first.
        buffer.clipLeft = Math.max(buffer.clipLeft, left + originX);
        buffer.clipTop = Math.max(buffer.clipTop, top + originY);
        buffer.clipRight = Math.min(buffer.clipRight, right + originX);
        buffer.clipBottom = Math.min(buffer.clipBottom, bottom + originY);
    }

    /**
     * Sets the clip box from (left, top) to (right, bottom), right and bottom excluded, kept
     * inside the buffer.
     */
    @Override
    public void setViewport(int left, int top, int right, int bottom) {
        // The buffer is reset first so the new box replaces the old one instead of being
        // intersected with it. The origin still applies.
        buffer().reset();
        clipRect(left, top, right, bottom);
    }

    /**
     * Restores the default state: no offset, and the clip box is the whole buffer.
     */
    @Override
    public void reset() {
        originX = 0;
        originY = 0;
        // Clears both the origin and the buffer's clip box.
        currentBuffer.reset();
    }

    /**
     * Moves the origin of every later drawing call (clip boxes included) to (x, y).
     */
    @Override
    public void setOffset(int x, int y) {
        // Replaces the previous offset rather than adding to it.
        originX = x;
        originY = y;
    }

    /**
     * The camera matrix models are drawn with.
     */
    @Override
    public Texture getCamera() {
        return camera;
    }

    @Override
    public void setCamera(Texture camera) {
        this.camera = camera;
    }

    /**
     * The projection models are drawn with.
     */
    @Override
    public ModelProjector getProjection() {
        return projection;
    }

    @Override
    public ModelProjector createProjection() {
        return new ModelProjector();
    }

    @Override
    public void setProjection(ModelProjector projection) {
        this.projection = projection;
    }

    /**
     * The stand-in fills every face flat, so there is no smooth shading to switch.
     */
    @Override
    public void setSmooth(boolean smooth) {
    }

    /**
     * The stand-in has no lighting model, so the ambient light is not used.
     */
    @Override
    public void setAmbientLight(float ambient) {
    }

    /**
     * The stand-in has no lighting model, so the sun's intensity, contrast and direction are not
     * used.
     */
    @Override
    public void setSun(float intensity, float contrast, float x, float y, float z) {
    }

    /**
     * The stand-in keeps no transform of its own between models: each model is placed by the
     * matrix it is drawn with.
     */
    @Override
    public void resetTransform() {
    }

    /**
     * The stand-in has no lighting model, so the sun's colour is not used.
     */
    @Override
    public void setSunColour(int colour) {
    }

    /**
     * The pixels of the current buffer, row by row.
     */
    @Override
    public int[] getPixels() {
        return buffer().pixels;
    }

    public int getClipTop() {
        // Clip edges are returned relative to the origin, matching the coordinates callers draw
        // with.
        return buffer().clipTop - originY;
    }

    public int getClipBottom() {
        return buffer().clipBottom - originY;
    }

    /**
     * Draws one pixel, if it lies inside the clip box.
     */
    public void plot(int x, int y, int color, int mode) {
        CanvasBuffer buffer = buffer();
        x += originX;
        y += originY;
        if (x >= buffer.clipLeft && x < buffer.clipRight && y >= buffer.clipTop && y < buffer.clipBottom) {
            // The buffer width is the row stride.
            blend(buffer.pixels, y * buffer.getWidth() + x, color, mode);
        }
    }

    /**
     * Fills the part of the box from (left, top) to (right, bottom), right and bottom excluded,
     * that lies inside the clip box.
     */
    public void fillBox(int left, int top, int right, int bottom, int color, int mode) {
        CanvasBuffer buffer = buffer();
        // The box is offset, then clamped to the clip box. An empty or inverted box runs no
        // iterations.
        left = Math.max(left + originX, buffer.clipLeft);
        top = Math.max(top + originY, buffer.clipTop);
        right = Math.min(right + originX, buffer.clipRight);
        bottom = Math.min(bottom + originY, buffer.clipBottom);
        int width = buffer.getWidth();
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                blend(buffer.pixels, y * width + x, color, mode);
            }
        }
    }

    private static void blend(int[] pixels, int index, int color, int mode) {
        int alpha = color >>> 24;
        // Mode 0 and full alpha write the colour with its alpha forced to 0xFF.
        if (mode == 0 || alpha == 255) {
            pixels[index] = 0xFF000000 | color;
            return;
        }
        // A fully transparent colour in mode 1 leaves the pixel unchanged.
        if (alpha == 0) {
            return;
        }
        int under = pixels[index];
        int rest = 255 - alpha;
        // For example, a channel of 200 at alpha 128 over 100 gives (25600 + 12700) / 255 = 150.
        int red = ((color >> 16 & 0xFF) * alpha + (under >> 16 & 0xFF) * rest) / 255;
        int green = ((color >> 8 & 0xFF) * alpha + (under >> 8 & 0xFF) * rest) / 255;
        int blue = ((color & 0xFF) * alpha + (under & 0xFF) * rest) / 255;
        // + binds before <<. Over an opaque pixel, the alpha comes out as alpha + rest = 255.
        pixels[index] = alpha + (under >>> 24) * rest / 255 << 24 | red << 16 | green << 8 | blue;
    }
}
