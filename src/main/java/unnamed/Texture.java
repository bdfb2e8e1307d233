package unnamed;

/**
 * A plain stand-in for the renderer's transform matrix: a 4x4 matrix whose last row is always
 * 0 0 0 1, so only its first three rows are kept. Every rotation and translation is applied after
 * the transform built so far, so the calls read in the order they happen to a vertex.
 */
public final class Texture {

    /**
     * Rows of the matrix: m[0..3] gives x, m[4..7] y and m[8..11] z of a transformed vertex.
     */
    private final float[] m = new float[12];

    public Texture() {
        reset();
    }

    /**
     * Makes this the identity transform.
     */
    public void reset() {
        // Clears the translation too.
        for (int i = 0; i < 12; i++) {
            m[i] = 0;
        }
        m[0] = 1;
        m[5] = 1;
        m[10] = 1;
    }

    /**
     * Makes this a rotation by the angle (in radians) about the axis (x, y, z).
     */
    public void setRotation(float x, float y, float z, float angle) {
        reset();
        rotate(x, y, z, angle);
    }

    /**
     * Rotates by the angle (in radians) about the axis (x, y, z), after the current transform.
     * About the x axis, for example, y becomes y cos - z sin and z becomes y sin + z cos.
     */
    public void rotate(float x, float y, float z, float angle) {
        // The axis is normalised so its length does not scale the result; an axis of length 0
        // changes nothing.
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0) {
            return;
        }
        x /= length;
        y /= length;
        z /= length;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float t = 1 - cos;
        float[] r = {
                t * x * x + cos, t * x * y - sin * z, t * x * z + sin * y,
                t * x * y + sin * z, t * y * y + cos, t * y * z - sin * x,
                t * x * z - sin * y, t * y * z + sin * x, t * z * z + cos
        };
        // Every new entry reads all three old rows, so they must not be overwritten while still in
        // use.
        float[] old = m.clone();
        for (int row = 0; row < 3; row++) {
            // The fourth column is the translation, so a rotation after a translation turns it
            // too.
            for (int column = 0; column < 4; column++) {
                // The rotation times the old matrix, which is what makes the rotation come after
                // the current transform.
                m[row * 4 + column] = r[row * 3] * old[column] + r[row * 3 + 1] * old[4 + column] + r[row * 3 + 2] * old[8 + column];
            }
        }
    }

    /**
     * Moves by (x, y, z), after the current transform.
     */
    public void translate(float x, float y, float z) {
        // With a last row of 0 0 0 1, adding to the translation column is the same as translating
        // after.
        m[3] += x;
        m[7] += y;
        m[11] += z;
    }

    public float transformX(float x, float y, float z) {
        return m[0] * x + m[1] * y + m[2] * z + m[3];
    }

    public float transformY(float x, float y, float z) {
        return m[4] * x + m[5] * y + m[6] * z + m[7];
    }

    public float transformZ(float x, float y, float z) {
        return m[8] * x + m[9] * y + m[10] * z + m[11];
    }
}
