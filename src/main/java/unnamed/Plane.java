package unnamed;

public final class Plane {
    public Vec32 origin;
    public Vec32 normal;

    public Plane(Vec32 origin, Vec32 normal) {
        this.origin = origin;
        this.normal = normal.normalize();
    }

    public Plane(Vec32 normal, double w) {
        this(normal.scale(w), normal);
    }

    public double signedDistance(Point3 p) {
        return new Vec32(p).subtract(origin).dot(normal);
    }

    public double distance(Point3 p) {
        return Math.abs(signedDistance(p));
    }

    public double distanceTo(Point3 p) {
        return distance(p);
    }

    public boolean contains(Point3 p) {
        return signedDistance(p) > 1e-9;
    }

    public Vec32 project(Point3 p) {
        return new Vec32(p).subtract(normal.scale(signedDistance(p)));
    }

    public Plane flip() {
        normal = normal.negate();
        return this;
    }
}
