/*
 * Represents 4x4 transforms as a two-dimensional double array, with static factories for scaling,
 * translation and axis rotations, plus a product, a Gauss-Jordan inverse and point mapping. Every
 * factory builds on identity, which is scaling by one. Every rotation goes through rotation with a
 * cosine, a sine and a unit axis.
 */
package unnamed;

/** 4x4 matrix, row-vector convention: p' = [x y z 1]·M, translation in row 3; a.multiply(b) applies a, then b. */
public final class Matrix4 {
    private final double[][] m = new double[4][4];

    public static Matrix4 identity() {
        return scaling(1, 1, 1);
    }

    public static Matrix4 scaling(double x, double y, double z) {
        Matrix4 r = new Matrix4();
        r.m[0][0] = x;
        r.m[1][1] = y;
        r.m[2][2] = z;
        r.m[3][3] = 1;
        return r;
    }

    public static Matrix4 translation(double x, double y, double z) {
        Matrix4 r = identity();
        r.m[3][0] = x;
        r.m[3][1] = y;
        r.m[3][2] = z;
        return r;
    }

    public static Matrix4 translation(Vector3 v) {
        return translation(v.x, v.y, v.z);
    }

    public static Matrix4 rotationX(double a) {
        return rotation(Math.cos(a), Math.sin(a), new Vector3(1, 0, 0));
    }

    public static Matrix4 rotationY(double a) {
        return rotation(Math.cos(a), Math.sin(a), new Vector3(0, 1, 0));
    }

    public static Matrix4 rotationZ(double a) {
        return rotation(Math.cos(a), Math.sin(a), new Vector3(0, 0, 1));
    }

    public static Matrix4 axisAngle(double a, Vector3 axis) {
        // Normalizes the axis so a non-unit axis still gives a pure rotation.
        return rotation(Math.cos(a), Math.sin(a), axis.normalize());
    }

    /** Counter-clockwise rotation about the unit axis k (Rodrigues), transposed for row vectors. */
    public static Matrix4 rotation(double c, double s, Vector3 k) {
        double[] a = {k.x, k.y, k.z};
        Matrix4 r = identity();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Fills the symmetric part c·I + (1−c)·k·kᵀ, and the lines below add the sine
                // terms; for rotationZ(90°), c=0 and s=1 give m[0][1]=1 and m[1][0]=−1, so the row
                // vector (1,0,0) maps to (0,1,0).
                r.m[i][j] = (i == j ? c : 0) + (1 - c) * a[i] * a[j];
            }
        }
        r.m[0][1] += s * a[2];
        r.m[1][0] -= s * a[2];
        r.m[2][0] += s * a[1];
        r.m[0][2] -= s * a[1];
        r.m[1][2] += s * a[0];
        r.m[2][1] -= s * a[0];
        return r;
    }

    public double get(int row, int col) {
        return m[row][col];
    }

    public Matrix4 multiply(Matrix4 b) {
        Matrix4 r = new Matrix4();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    // Row i of this times column j of b; with row vectors, points pass through
                    // this first, then through b.
                    r.m[i][j] += m[i][k] * b.m[k][j];
                }
            }
        }
        return r;
    }

    public Matrix4 inverse() {
        // Augments with the identity in columns 4 to 7 and reduces the left half to the identity,
        // after which the right half holds the inverse.
        double[][] a = new double[4][8];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(m[i], 0, a[i], 0, 4);
            a[i][4 + i] = 1;
        }
        for (int c = 0; c < 4; c++) {
            // Partial pivoting picks the row with the largest magnitude in this column to limit
            // rounding error.
            int p = c;
            for (int i = c + 1; i < 4; i++) {
                if (Math.abs(a[i][c]) > Math.abs(a[p][c])) {
                    p = i;
                }
            }
            double[] t = a[c];
            a[c] = a[p];
            a[p] = t;
            double d = a[c][c];
            for (int j = 0; j < 8; j++) {
                // For a singular matrix d is zero, and the division fills the row with infinities
                // or NaN rather than throwing.
                a[c][j] /= d;
            }
            for (int i = 0; i < 4; i++) {
                double f = a[i][c];
                if (i != c && f != 0) {
                    for (int j = 0; j < 8; j++) {
                        a[i][j] -= f * a[c][j];
                    }
                }
            }
        }
        Matrix4 r = new Matrix4();
        for (int i = 0; i < 4; i++) {
            System.arraycopy(a[i], 4, r.m[i], 0, 4);
        }
        return r;
    }

    public Vector3 transformPoint(Point3 p) {
        double[] v = {p.x(), p.y(), p.z(), 1};
        double[] r = new double[4];
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                r[j] += v[i] * m[i][j];
            }
        }
        // Divides by the homogeneous w, which stays 1 for the affine matrices these factories and
        // their products and inverses produce.
        return new Vector3(r[0] / r[3], r[1] / r[3], r[2] / r[3]);
    }

    public Vector3 transform(Point3 p) {
        return transformPoint(p);
    }

    public Vector3 apply(Point3 p) {
        return transformPoint(p);
    }
}
