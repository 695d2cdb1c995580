/*
 * Stores a 3×3 matrix row by row in nine floats. Every method synchronizes on the instance, so one
 * thread can update the matrix while another transforms vectors with it. multiply replaces the
 * matrix with this × other. transpose swaps entries across the diagonal, which gives the inverse
 * for a rotation. values returns a copy, so callers never share the internal array.
 */
package de.mirorix.ar;

/**
 * A 3×3 matrix for the view rotation of the augmented reality screen.
 */
public class RotationMatrix {
    private final float[] m = new float[9];

    public RotationMatrix() {
        setIdentity();
    }

    public synchronized void set(float a00, float a01, float a02,
                                 float a10, float a11, float a12,
                                 float a20, float a21, float a22) {
        m[0] = a00;
        m[1] = a01;
        m[2] = a02;
        m[3] = a10;
        m[4] = a11;
        m[5] = a12;
        m[6] = a20;
        m[7] = a21;
        m[8] = a22;
    }

    public synchronized void set(RotationMatrix other) {
        // Takes a snapshot through other.values under other's lock, then copies it into m under
        // this lock.
        System.arraycopy(other.values(), 0, m, 0, 9);
    }

    public synchronized void setIdentity() {
        set(1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    /**
     * this = this × other.
     */
    public synchronized void multiply(RotationMatrix other) {
        float[] o = other.values();
        // The product goes to a temporary array because every entry still needs the old rows of m.
        // Writing into m directly would spoil the later entries. Example: r[1] = m[0]*o[1] +
        // m[1]*o[4] + m[2]*o[7].
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = m[row * 3] * o[col] + m[row * 3 + 1] * o[3 + col] + m[row * 3 + 2] * o[6 + col];
            }
        }
        System.arraycopy(r, 0, m, 0, 9);
    }

    public synchronized void transpose() {
        float t = m[1];
        m[1] = m[3];
        m[3] = t;
        t = m[2];
        m[2] = m[6];
        m[6] = t;
        t = m[5];
        m[5] = m[7];
        m[7] = t;
    }

    /**
     * The matrix applied to the vector (x, y, z).
     */
    public synchronized float[] transform(float x, float y, float z) {
        return new float[]{
                m[0] * x + m[1] * y + m[2] * z,
                m[3] * x + m[4] * y + m[5] * z,
                m[6] * x + m[7] * y + m[8] * z};
    }

    /**
     * A copy of the values, row by row.
     */
    public synchronized float[] values() {
        return m.clone();
    }
}
