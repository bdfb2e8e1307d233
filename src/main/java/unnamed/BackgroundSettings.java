package unnamed;

/**
 * The background the canvas buffer clears to at the start of each frame.
 */
public final class BackgroundSettings {

    /**
     * 0 draws a grid, 1 clears to black.
     */
    public static int mode;

    /**
     * The class holds only the shared mode and is never instantiated.
     */
    private BackgroundSettings() {
    }
}
