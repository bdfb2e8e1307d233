package unnamed;

import java.util.Arrays;

/**
 * A plain stand-in for the renderer's rasteriser: fills flat triangles into the toolkit's current
 * buffer, and draws a model's faces from the view-space vertices in the scene buffers, farthest
 * first, without textures or lighting.
 */
public final class Renderer {

    private final PureJavaToolkit toolkit;
    private final SceneBuffers scene;

    public Renderer(PureJavaToolkit toolkit, SceneBuffers scene) {
        this.toolkit = toolkit;
        this.scene = scene;
    }

    /**
     * Draws the faces of a model whose vertices are already in view space in the scene's x, y and
     * z coordinates. Each face is filled with its colour in colours (ARGB, the alpha being its
     * opacity); a colour of 0 is not drawn, nor is a face the projection cannot see.
     */
    public void drawFaces(int faceCount, short[] faceVertexA, short[] faceVertexB, short[] faceVertexC, int[] colours) {
        ModelProjector projection = toolkit.getProjection();
        float[] xs = scene.xCoords;
        float[] ys = scene.yCoords;
        float[] zs = scene.zCoords;
        // Room for every face; only the first count keys are used.
        long[] order = new long[faceCount];
        int count = 0;
        for (int face = 0; face < faceCount; face++) {
            // Indices are read unsigned, so a model can have up to 65535 vertices.
            int a = faceVertexA[face] & 0xFFFF;
            int b = faceVertexB[face] & 0xFFFF;
            int c = faceVertexC[face] & 0xFFFF;
            // A face with any corner the projection cannot see is dropped whole, not clipped.
            if (colours[face] == 0 || !projection.isVisible(zs[a]) || !projection.isVisible(zs[b]) || !projection.isVisible(zs[c])) {
                continue;
            }
            // The depth goes in the high half, so sorting the keys sorts the faces by depth.
            order[count++] = (long) Math.round(zs[a] + zs[b] + zs[c]) << 32 | face;
        }
        // Depth sums can be negative, but the face index in the low half never is, so the order
        // holds.
        Arrays.sort(order, 0, count);
        // From the largest depth sum down, so nearer faces paint over farther ones.
        for (int i = count - 1; i >= 0; i--) {
            // The low half of the key is the face index.
            int face = (int) order[i];
            int a = faceVertexA[face] & 0xFFFF;
            int b = faceVertexB[face] & 0xFFFF;
            int c = faceVertexC[face] & 0xFFFF;
            fillTriangle(projection.projectX(xs[a], zs[a]), projection.projectY(ys[a], zs[a]),
                    projection.projectX(xs[b], zs[b]), projection.projectY(ys[b], zs[b]),
                    projection.projectX(xs[c], zs[c]), projection.projectY(ys[c], zs[c]), colours[face]);
        }
    }

    /**
     * Fills the pixels whose centres lie inside the triangle, blending the colour by its alpha.
     */
    public void fillTriangle(float x0, float y0, float x1, float y1, float x2, float y2, int argb) {
        // Sort the corners from top to bottom.
        if (y1 < y0) {
            float t = x0; x0 = x1; x1 = t;
            t = y0; y0 = y1; y1 = t;
        }
        if (y2 < y0) {
            float t = x0; x0 = x2; x2 = t;
            t = y0; y0 = y2; y2 = t;
        }
        if (y2 < y1) {
            float t = x1; x1 = x2; x2 = t;
            t = y1; y1 = y2; y2 = t;
        }
        // Also returns for a zero-height triangle or one with a NaN corner.
        if (!(y2 > y0)) {
            return;
        }
        // Rows whose centre lies in [y0, y2). With y0 = 2.3 the first row is 2 (centre 2.5); with
        // y0 = 2.6 it is 3. With y2 = 5.5, row 5 is left out, so triangles sharing an edge do not
        // fill it twice.
        int top = Math.max((int) Math.ceil(y0 - 0.5f), toolkit.getClipTop());
        int bottom = Math.min((int) Math.ceil(y2 - 0.5f), toolkit.getClipBottom());
        for (int y = top; y < bottom; y++) {
            float centreY = y + 0.5f;
            float longEdgeX = x0 + (x2 - x0) * (centreY - y0) / (y2 - y0);
            float shortEdgeX;
            // The centre is at least y0 here, so y1 > y0 and the division is safe.
            if (centreY < y1) {
                shortEdgeX = x0 + (x1 - x0) * (centreY - y0) / (y1 - y0);
            } else if (y2 > y1) {
                shortEdgeX = x1 + (x2 - x1) * (centreY - y1) / (y2 - y1);
            } else {
                shortEdgeX = x1;
            }
            float left = Math.min(longEdgeX, shortEdgeX);
            float right = Math.max(longEdgeX, shortEdgeX);
            // Both ends are rounded by the same pixel-centre rule as the rows.
            toolkit.fillBox((int) Math.ceil(left - 0.5f), y, (int) Math.ceil(right - 0.5f), y + 1, argb, 1);
        }
    }
}
