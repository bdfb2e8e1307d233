package unnamed;

/**
 * A plain stand-in for the renderer's projection: maps a vertex, after the model and camera
 * transforms, to a position in the buffer. A scale of 512 draws one model unit per pixel at a
 * depth of 512. The camera looks along +z, with y growing downwards.
 */
public final class ModelProjector {

    private boolean orthographic;
    private float centreX;
    private float centreY;
    private float scaleX = 512;
    private float scaleY = 512;
    private float near = 1;
    private float zoom = 512;

    /**
     * Perspective: a vertex at depth z lands at centre + coordinate * scale / z. Faces with a
     * vertex nearer than near are not drawn. The stand-in draws every face beyond the near plane,
     * so the far distance and the view size only serve the callers' own arithmetic.
     */
    public void setPerspective(int centreX, int centreY, float scaleX, float scaleY, float near, float far, int width, int height) {
        this.orthographic = false;
        this.centreX = centreX;
        this.centreY = centreY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.near = near;
    }

    /**
     * Orthographic: every vertex lands at centre + coordinate * scale / zoom, whatever its depth,
     * so the model appears at the size a perspective view gives it at the depth zoom.
     */
    public void setOrthographic(int centreX, int centreY, int scaleX, int scaleY, int far, int width, int height, int zoom) {
        this.orthographic = true;
        this.centreX = centreX;
        this.centreY = centreY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // near is kept, but isVisible ignores it in this mode.
        this.zoom = zoom;
    }

    /**
     * Whether a vertex at this depth can be drawn.
     */
    public boolean isVisible(float z) {
        return orthographic || z >= near;
    }

    public float projectX(float x, float z) {
        // Perspective divides by z, so only a depth that passed isVisible should reach here. For
        // example, x 100, scale 512 and z 1024 land 50 right of the centre.
        return centreX + x * scaleX / (orthographic ? zoom : z);
    }

    public float projectY(float y, float z) {
        return centreY + y * scaleY / (orthographic ? zoom : z);
    }
}
