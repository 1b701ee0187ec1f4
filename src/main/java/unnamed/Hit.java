/*
 * Wraps a Point3 as a Vector3, reusing the instance when it is already one and copying it
 * otherwise.
 */
package unnamed;

public final class Hit implements Point3 {
    private final Vector3 point;

    public Hit(Point3 p) {
        point = p instanceof Vector3 v ? v : new Vector3(p);
    }

    public Vector3 point() {
        return point;
    }

    public Vector3 getPoint() {
        return point;
    }

    public Vector3 position() {
        return point;
    }

    public double x() {
        return point.x;
    }

    public double y() {
        return point.y;
    }

    public double z() {
        return point.z;
    }
}
