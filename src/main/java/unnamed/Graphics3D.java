package unnamed;

/**
 * A plain stand-in for the renderer's 3D globals: the camera and model matrices the interface
 * and the model picker build, and the sine tables their angles index. Angles run 16384 steps
 * to a full turn; the tables hold sines and cosines in 14-bit fixed point (16384 = 1).
 */
public final class Graphics3D {

    public static final Texture cameraMatrix = new Texture();
    public static final Texture modelMatrix = new Texture();
    public static final int[] SINE = new int[16384];
    public static final int[] COSINE = new int[16384];

    /**
     * The feature mask passed to the toolkit when a model is created; the stand-in uses none.
     */
    public static int renderContext;

    static {
        for (int i = 0; i < 16384; i++) {
            // Example: i = 4096 is a quarter turn, giving sine 16384 and cosine 0, since the tiny
            // floating value truncates to 0.
            SINE[i] = (int) (16384 * Math.sin(i * Math.PI / 8192));
            COSINE[i] = (int) (16384 * Math.cos(i * Math.PI / 8192));
        }
    }

    private Graphics3D() {
    }

    /**
     * Converts an angle in steps of 1/16384 of a turn to radians.
     */
    public static float angle(int steps) {
        // 8192 steps are half a turn, so 4096 gives pi/2.
        return (float) (steps * Math.PI / 8192);
    }

    /**
     * The distance of the far plane before the caller adds its zoom. The stand-in does not cut
     * models at the far plane, so this only has to lie beyond the near plane.
     */
    public static int getCameraDistance() {
        return 3500;
    }
}
