/*
 * A 2D vector held in a two-element array. Its arithmetic returns new instances, and its
 * comparisons use the EPS shared with Vector3.
 */
package unnamed;

public final class Point2 {
    public double[] coords;

    public Point2(double x, double y) {
        coords = new double[] {x, y};
    }

    /**
     * Drops z.
     */
    public Point2(Point3 p) {
        this(p.x(), p.y());
    }

    public Point2 add(Point2 b) {
        return new Point2(coords[0] + b.coords[0], coords[1] + b.coords[1]);
    }

    public Point2 plus(Point2 b) {
        return add(b);
    }

    public Point2 subtract(Point2 b) {
        return new Point2(coords[0] - b.coords[0], coords[1] - b.coords[1]);
    }

    public Point2 minus(Point2 b) {
        return subtract(b);
    }

    public Point2 scale(double s) {
        return new Point2(coords[0] * s, coords[1] * s);
    }

    public double dot(Point2 b) {
        return coords[0] * b.coords[0] + coords[1] * b.coords[1];
    }

    public double lengthSquared() {
        return dot(this);
    }

    public Point2 normalize() {
        double l = Math.sqrt(lengthSquared());
        // A zero vector normalizes to (0, 0) rather than to NaN.
        return l == 0 ? new Point2(0, 0) : scale(1 / l);
    }

    public boolean isSameAs(Point2 p) {
        // Comparing squared distance against EPS squared avoids a square root, so points closer
        // than 1e-4 count as the same.
        return subtract(p).lengthSquared() < Vector3.EPS * Vector3.EPS;
    }

    public boolean sameAs(Point2 p) {
        return isSameAs(p);
    }

    public boolean matches(Point2 p) {
        return isSameAs(p);
    }

    public boolean nearlyEquals(Point2 p) {
        return isSameAs(p);
    }

    public boolean isParallelTo(Point2 p) {
        // The cross product of the two unit vectors is the sine of the angle between them, so
        // opposite directions count as parallel. A zero vector, normalized to (0, 0), is parallel
        // to anything.
        double[] a = normalize().coords, b = p.normalize().coords;
        return Math.abs(a[0] * b[1] - a[1] * b[0]) < Vector3.EPS;
    }
}
