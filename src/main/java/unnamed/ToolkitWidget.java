package unnamed;

/**
 * This is a widget or an implemented graphical component that uses a certain toolkit to draw graphics.
 *
 * @param <T> the type of toolkit
 */
public abstract class ToolkitWidget<T extends CanvasRenderer> {

    /**
     * The toolkit
     */
    protected T toolkit;

    /**
     * The width of this Widget
     */
    protected int width;

    /**
     * The height of this Widget
     */
    protected int height;

    /**
     * Creates a new ToolkitWidget with the specified toolkit.
     *
     * @param toolkit the toolkit.
     */
    public ToolkitWidget(T toolkit) {
        // The toolkit is kept for subclasses to draw with; width and height stay 0 until a
        // subclass sets them.
        this.toolkit = toolkit;
    }

    /**
     * Resets this Widget.
     */
    public abstract void reset();

    /**
     * Resizes this ToolkitWidget to the specified width and height
     *
     * @param w the new width.
     * @param h the new height.
     */
    public abstract void resize(int w, int h);

    /**
     * Draws this ToolkitWidget.
     */
    public abstract void draw();

    /**
     * Begins a frame: resets this Widget and clears it to its background.
     */
    public abstract void begin();

    /**
     * Ends the frame begun by {@link #begin()} and shows it.
     */
    public abstract void end();

    /**
     * Returns the width of this Widget.
     *
     * @return the width
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Returns the height of this Widget.
     *
     * @return the height
     */
    public final int getHeight() {
        return height;
    }
}
