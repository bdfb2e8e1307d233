package unnamed;

/**
 * A plain stand-in for the renderer's per-plane scratch storage. The stand-in draws single
 * models, not scenes, so it keeps no tiles.
 */
public final class Tile {

    /**
     * How many tiles a scene indexes; none in the stand-in.
     */
    public static int tileCount = 0;

    public final PureJavaToolkit toolkit;

    /**
     * Holds only its toolkit; it allocates nothing.
     */
    public Tile(PureJavaToolkit toolkit) {
        this.toolkit = toolkit;
    }
}
