package unnamed;

public final class Vec32 implements Point3 {
    static final double EPS = 1e-4;

    double x, y, z;

    public Vec32() {
    }

    public Vec32(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec32(double x, double y, double z, double w) {
        this(x, y, z);
    }

    public Vec32(Point3 p) {
        this(p.x(), p.y(), p.z());
    }

    public Vec32(Point2 p) {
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

    public Vec32 copy() {
        return new Vec32(x, y, z);
    }

    public Vec32 negate() {
        return new Vec32(-x, -y, -z);
    }

    public Vec32 add(Point3 b) {
        return new Vec32(x + b.x(), y + b.y(), z + b.z());
    }

    public Vec32 plus(Point3 b) {
        return add(b);
    }

    public Vec32 subtract(Point3 b) {
        return new Vec32(x - b.x(), y - b.y(), z - b.z());
    }

    public Vec32 minus(Point3 b) {
        return subtract(b);
    }

    public Vec32 scale(double s) {
        return new Vec32(x * s, y * s, z * s);
    }

    public Vec32 multiply(double s) {
        return scale(s);
    }

    public Vec32 multiply(Vec32 v) {
        return projectOnto(v);
    }

    public double dot(Point3 b) {
        return x * b.x() + y * b.y() + z * b.z();
    }

    public Vec32 cross(Point3 b) {
        return new Vec32(y * b.z() - z * b.y(), z * b.x() - x * b.z(), x * b.y() - y * b.x());
    }

    public double lengthSquared() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public Vec32 normalize() {
        double l = length();
        return l == 0 ? new Vec32() : scale(1 / l);
    }

    public Vec32 projectOnto(Vec32 v) {
        return v.scale(dot(v) / v.dot(v));
    }

    public boolean closeTo(Point3 p, double tol) {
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

    public boolean isParallel(Vec32 v) {
        return normalize().cross(v.normalize()).length() < EPS;
    }

    public boolean isParallelTo(Vec32 v) {
        return isParallel(v);
    }

    public boolean isSameDirection(Vec32 v) {
        return isParallel(v) && dot(v) > 0;
    }

    public boolean sameDirection(Vec32 v) {
        return isSameDirection(v);
    }

    public Hit toHit() {
        return new Hit(this);
    }

    public Hit toRay() {
        return toHit();
    }

    public Hit toPoint3() {
        return toHit();
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
