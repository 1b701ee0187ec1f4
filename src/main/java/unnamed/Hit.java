package unnamed;

public final class Hit implements Point3 {
    private final Vec32 point;

    public Hit(Point3 p) {
        point = p instanceof Vec32 v ? v : new Vec32(p);
    }

    public Vec32 point() {
        return point;
    }

    public Vec32 getPoint() {
        return point;
    }

    public Vec32 position() {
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
