package unnamed;

/**
 * A plain stand-in for the renderer's model: it transforms and projects the vertices of a model
 * with the matrices and projection the caller sets, and fills its faces flat in their own
 * colours (16-bit HSL turned into RGB), farthest first. It draws no textures, particles or
 * lighting; a textured face is filled grey.
 */
public final class RenderableModel {

    private final PureJavaToolkit toolkit;
    private final int vertexCount;
    private final int faceCount;
    private final int[] vertexX;
    private final int[] vertexY;
    private final int[] vertexZ;
    private final short[] faceVertexA;
    private final short[] faceVertexB;
    private final short[] faceVertexC;
    /**
     * The decoded face colours (16-bit HSL), kept so that a tint always starts from them.
     */
    private final short[] faceColors;
    private final byte[] faceAlpha;
    private final short[] faceTextures;
    /**
     * The colour each face is filled with (ARGB, the alpha being the face's opacity), 0 for a face
     * that is not drawn.
     */
    private final int[] colours;

    public RenderableModel(PureJavaToolkit toolkit, ArrayConverter model) {
        this.toolkit = toolkit;
        // A model without vertices counts none, so the loops below never read its null arrays.
        this.vertexCount = model.vertexX == null ? 0 : model.vertexCount;
        // Likewise without faces: colours is then empty and nothing is drawn.
        this.faceCount = model.faceVertexA == null ? 0 : model.faceCount;
        this.vertexX = model.vertexX;
        this.vertexY = model.vertexY;
        this.vertexZ = model.vertexZ;
        this.faceVertexA = model.faceVertexA;
        this.faceVertexB = model.faceVertexB;
        this.faceVertexC = model.faceVertexC;
        this.faceColors = model.faceColors;
        this.faceAlpha = model.faceAlpha;
        this.faceTextures = model.faceTextures;
        this.colours = new int[faceCount];
        // Fills colours with the untinted faces; until this runs every colour is 0 and no face
        // would be drawn.
        applyTint(-1, -1, -1, 0);
    }

    /**
     * Gives the model's height as the y of its topmost vertex. Y grows downwards, so a model
     * standing on its origin gives minus its height.
     */
    public int getHeight() {
        // Starts at 0, so a model with no vertex above its origin, or with no vertices at all,
        // gives 0.
        int top = 0;
        for (int i = 0; i < vertexCount; i++) {
            if (vertexY[i] < top) {
                top = vertexY[i];
            }
        }
        return top;
    }

    /**
     * Moves the hue, saturation and lightness of every face colour towards the given ones by
     * amount / 128; a value of -1 keeps that part of the colour. The tint starts from the
     * model's own colours each time, so applying it again gives the same result.
     */
    public void applyTint(int hue, int saturation, int lightness, int amount) {
        for (int face = 0; face < faceCount; face++) {
            // The alpha byte holds transparency: 0 is fully opaque (255) and 255 is invisible.
            int opacity = faceAlpha == null ? 255 : 255 - (faceAlpha[face] & 0xFF);
            if (opacity == 0) {
                colours[face] = 0;
                continue;
            }
            int rgb;
            if (faceTextures != null && faceTextures[face] != -1) {
                rgb = 0x808080;
            } else {
                // Read unsigned: hue in bits 10-15, saturation in 7-9, lightness in 0-6. For
                // example, 0x2C7F gives hue 11, saturation 0 and lightness 127.
                int hsl = faceColors[face] & 0xFFFF;
                int faceHue = hsl >> 10 & 0x3F;
                int faceSaturation = hsl >> 7 & 0x7;
                int faceLightness = hsl & 0x7F;
                if (hue != -1) {
                    // Moves by amount / 128 of the gap: 10 towards 50 by 64 gives 30. The shift
                    // floors, so a move down with any amount above 0 drops by at least 1.
                    faceHue += (hue - faceHue) * amount >> 7;
                }
                if (saturation != -1) {
                    faceSaturation += (saturation - faceSaturation) * amount >> 7;
                }
                if (lightness != -1) {
                    faceLightness += (lightness - faceLightness) * amount >> 7;
                }
                rgb = hslToRgb(faceHue, faceSaturation, faceLightness);
            }
            // Opacity is 1 to 255 here, so a drawn face never gets 0, not even opaque black.
            colours[face] = opacity << 24 | rgb;
        }
    }

    /**
     * Places the model: transforms its vertices by the matrix, then by the toolkit's camera, into
     * the view-space coordinates of the toolkit's scene buffers.
     */
    public void setTransform(Texture matrix) {
        // Every model shares these buffers and they only grow. X, y and z are always grown
        // together, so checking x is enough.
        SceneBuffers scene = toolkit.scene;
        if (scene.xCoords.length < vertexCount) {
            scene.xCoords = new float[vertexCount];
            scene.yCoords = new float[vertexCount];
            scene.zCoords = new float[vertexCount];
        }
        Texture camera = toolkit.getCamera();
        for (int i = 0; i < vertexCount; i++) {
            float x = matrix.transformX(vertexX[i], vertexY[i], vertexZ[i]);
            float y = matrix.transformY(vertexX[i], vertexY[i], vertexZ[i]);
            float z = matrix.transformZ(vertexX[i], vertexY[i], vertexZ[i]);
            scene.xCoords[i] = camera.transformX(x, y, z);
            scene.yCoords[i] = camera.transformY(x, y, z);
            scene.zCoords[i] = camera.transformZ(x, y, z);
        }
    }

    /**
     * Draws the model placed by the matrix into the toolkit's current buffer, inside its viewport,
     * with the toolkit's projection.
     */
    public void render(Texture matrix) {
        // Transforms again on every draw, since another model may have overwritten the shared
        // buffers.
        setTransform(matrix);
        toolkit.scene.renderer.drawFaces(faceCount, faceVertexA, faceVertexB, faceVertexC, colours);
    }

    /**
     * Turns the parts of a 16-bit HSL colour (hue 0-63, saturation 0-7, lightness 0-127) into RGB.
     */
    static int hslToRgb(int hue, int saturation, int lightness) {
        // The offsets put each value in the middle of its step. Hue steps are 1/64 and saturation
        // steps 1/8, so saturation 0 is still 1/16.
        double h = hue / 64.0 + 1 / 128.0;
        double s = saturation / 8.0 + 1 / 16.0;
        double l = lightness / 128.0;
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        // A channel of 1.0 gives 256, hence the clamp to 255.
        int red = (int) (hueToChannel(p, q, h + 1 / 3.0) * 256);
        int green = (int) (hueToChannel(p, q, h) * 256);
        int blue = (int) (hueToChannel(p, q, h - 1 / 3.0) * 256);
        return Math.min(255, Math.max(0, red)) << 16 | Math.min(255, Math.max(0, green)) << 8 | Math.min(255, Math.max(0, blue));
    }

    private static double hueToChannel(double p, double q, double h) {
        // The hue shifted by a third stays within one turn of 0 to 1, so a single wrap is enough.
        if (h < 0) {
            h += 1;
        } else if (h > 1) {
            h -= 1;
        }
        if (h < 1 / 6.0) {
            return p + (q - p) * 6 * h;
        }
        if (h < 1 / 2.0) {
            return q;
        }
        if (h < 2 / 3.0) {
            return p + (q - p) * (2 / 3.0 - h) * 6;
        }
        return p;
    }
}
