/*
 * A 3D vector with package-visible fields. Its operations each return a new instance, and many
 * methods are aliases that delegate to add, subtract, scale, isNear, isParallel or
 * isSameDirection. Checks for equality use the shared EPS of 1e-4 as a distance. normalize maps a
 * zero vector to zero instead of NaN, so the parallel tests count a zero vector as parallel to
 * anything. Implementing Point3 lets other points mix in through x(), y() and z().
 */
package unnamed;

public final class Vector3 implements Point3 {
    /**
     * Shared tolerance, also used by Point2 and Segment.
     */
    static final double EPS = 1e-4;

    /**
     * Package-private and writable, so code in the same package can read or set them directly.
     */
    double x, y, z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The fourth coordinate is ignored.
     */
    public Vector3(double x, double y, double z, double w) {
        this(x, y, z);
    }

    public Vector3(Point3 p) {
        this(p.x(), p.y(), p.z());
    }

    /**
     * The 2D point is placed at z = 0.
     */
    public Vector3(Point2 p) {
        this(p.coords[0], p.coords[1], 0);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector3 copy() {
        return new Vector3(x, y, z);
    }

    public Vector3 negate() {
        return new Vector3(-x, -y, -z);
    }

    public Vector3 add(Point3 b) {
        return new Vector3(x + b.x(), y + b.y(), z + b.z());
    }

    public Vector3 plus(Point3 b) {
        return add(b);
    }

    public Vector3 subtract(Point3 b) {
        return new Vector3(x - b.x(), y - b.y(), z - b.z());
    }

    public Vector3 minus(Point3 b) {
        return subtract(b);
    }

    public Vector3 scale(double s) {
        return new Vector3(x * s, y * s, z * s);
    }

    public Vector3 multiply(double s) {
        return scale(s);
    }

    public double dot(Point3 b) {
        return x * b.x() + y * b.y() + z * b.z();
    }

    public Vector3 cross(Point3 b) {
        return new Vector3(y * b.z() - z * b.y(), z * b.x() - x * b.z(), x * b.y() - y * b.x());
    }

    public double lengthSquared() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public Vector3 normalize() {
        double l = length();
        // Zero length gives (0, 0, 0) instead of dividing by zero.
        return l == 0 ? new Vector3() : scale(1 / l);
    }

    public Vector3 projectOnto(Vector3 v) {
        // Scales v by (this·v)/(v·v); e.g. (2,3,0) onto (1,0,0) gives (2,0,0). A zero v divides
        // zero by zero and gives NaN components.
        return v.scale(dot(v) / v.dot(v));
    }

    public boolean closeTo(Point3 p, double tol) {
        // The test is strict, so a gap exactly equal to tol is not close.
        return subtract(p).length() < tol;
    }

    public boolean isNear(Point3 p) {
        return closeTo(p, EPS);
    }

    public boolean isCloseTo(Point3 p) {
        return isNear(p);
    }

    public boolean isSame(Point3 p) {
        return isNear(p);
    }

    public boolean isSamePoint(Point3 p) {
        return isNear(p);
    }

    public boolean sameAs(Point3 p) {
        return isNear(p);
    }

    public boolean matches(Point3 p) {
        return isNear(p);
    }

    public boolean isSameAs(Point3 p) {
        return isNear(p);
    }

    public boolean approxEquals(Point3 p) {
        return isNear(p);
    }

    public boolean isParallel(Vector3 v) {
        // The cross product of unit vectors has length sin θ, so opposite vectors count as
        // parallel; isSameDirection adds the dot test to exclude them.
        return normalize().cross(v.normalize()).length() < EPS;
    }

    public boolean isParallelTo(Vector3 v) {
        return isParallel(v);
    }

    public boolean isSameDirection(Vector3 v) {
        return isParallel(v) && dot(v) > 0;
    }

    public boolean sameDirection(Vector3 v) {
        return isSameDirection(v);
    }

    public Hit toHit() {
        return new Hit(this);
    }

    public Hit toPoint3() {
        return toHit();
    }

    @Override
    public String toString() {
        // e.g. [1.0, 2.0, 3.0].
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
