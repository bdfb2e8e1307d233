/*
 * An abstract drawing backend that keeps one ToolkitWidget per JavaFX Canvas; subclasses create
 * the widgets and do every primitive, sprite, font and model operation. A canvas must be
 * registered with cacheBuffer before selectBuffer can make it the current target, which also
 * resets it. resize acts on whichever buffer was selected last, so it needs a prior selectBuffer
 * call.
 */
package unnamed;

import java.util.Hashtable;

import javafx.scene.canvas.Canvas;

public abstract class CanvasRenderer {

	public ToolkitWidget currentBuffer;
	/**
	 * Hashtable is synchronized and rejects null keys, so a null canvas throws
	 * NullPointerException here.
	 */
	private Hashtable<Canvas, ToolkitWidget> buffers = new Hashtable<Canvas, ToolkitWidget>();

	protected abstract ToolkitWidget createBuffer(Canvas canvas);

	public final void cacheBuffer(Canvas canvas) {
		// Creates the widget only once per canvas; repeated calls keep the first one.
		if (!buffers.containsKey(canvas)) {
			ToolkitWidget buffer = createBuffer(canvas);
			buffers.put(canvas, buffer);
		}
	}

	public final void selectBuffer(Canvas canvas) {
		ToolkitWidget buffer;
		// Fails on any canvas that was not passed to cacheBuffer first.
		if ((buffer = buffers.get(canvas)) == null) {
			throw new IllegalStateException("Shouldn't happen!");
		}
		currentBuffer = buffer;
		// Each selection starts the chosen buffer from its reset state.
		currentBuffer.reset();
	}

	public abstract void drawVerticalLine(int x, int y, int length, int color, int mode);

	public abstract void drawHorizontalLine(int x, int y, int length, int color, int mode);

	public final void drawRectOpaque(int x, int y, int width, int height) {
		drawHorizontalLine(x, y, width, height, 1);
	}

	public abstract void drawLine(int x1, int y1, int x2, int y2, int color);

	public abstract void drawRect(int x, int y, int width, int height, int color, int mode);

	public final void drawRectColor(int x, int y, int width, int height, int color) {
		// Always draws with mode 1.
		drawRect(x, y, width, height, color, 1);
	}

	public abstract void fillRect(int x, int y, int width, int height, int color, int mode);

	public final void drawBar(int x, int y, int height) {
		// The bar is always 16 pixels wide and uses a fixed colour constant with mode 1.
		fillRect(x, y, 16, height, -14475237, 1);
	}

	public abstract Sprite loadSprite(Sprite2 sprite, boolean alpha);

	public abstract Sprite createTexture(int[] colours);

	public abstract BitmapFont createFont(FontMetrics metrics, IndexedSprite[] glyphs, boolean alpha);

	public abstract RenderableModel createModel(ArrayConverter model, int flags, int features, int ambient, int contrast);

	public abstract void clipRect(int left, int top, int right, int bottom);

	public abstract void setViewport(int left, int top, int right, int bottom);

	public abstract void reset();

	public abstract void setOffset(int x, int y);

	public abstract void drawThickLine(int x1, int y1, int x2, int y2, int color, int lineWidth);

	public abstract Texture getCamera();

	public abstract ModelProjector getProjection();

	public abstract ModelProjector createProjection();

	public abstract void setCamera(Texture camera);

	public abstract void setProjection(ModelProjector projection);

	public abstract void setSmooth(boolean smooth);

	public abstract void setAmbientLight(float ambient);

	public abstract void setSun(float intensity, float contrast, float x, float y, float z);

	public abstract void resetTransform();

	public abstract void setSunColour(int colour);

	public final void resize(int width, int height) {
		// currentBuffer is null until the first selectBuffer call, so resize throws
		// NullPointerException before then.
		currentBuffer.resize(width, height);
	}

	public abstract int[] getPixels();

}
