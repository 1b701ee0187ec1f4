/*
 * A plane stored as an origin point and a unit normal. The signed distance along that normal
 * drives the distance, side and projection queries.
 */
package unnamed;

public final class Plane {
    public Vector3 origin;
    public Vector3 normal;

    public Plane(Vector3 origin, Vector3 normal) {
        this.origin = origin;
        // Normalizing here keeps signedDistance a true distance whatever length of normal is
        // passed.
        this.normal = normal.normalize();
    }

    public Plane(Vector3 normal, double w) {
        // The origin is w along the normal as passed, before the delegated constructor normalizes
        // it.
        this(normal.scale(w), normal);
    }

    public double signedDistance(Point3 p) {
        return new Vector3(p).subtract(origin).dot(normal);
    }

    public double distance(Point3 p) {
        return Math.abs(signedDistance(p));
    }

    public double distanceTo(Point3 p) {
        return distance(p);
    }

    public boolean isInFront(Point3 p) {
        return signedDistance(p) > 1e-9;
    }

    public Vector3 project(Point3 p) {
        return new Vector3(p).subtract(normal.scale(signedDistance(p)));
    }

    public Plane flip() {
        // Flips in place and returns this, so every holder of this plane sees the new side and
        // every signed distance changes sign; the origin stays put.
        normal = normal.negate();
        return this;
    }
}
