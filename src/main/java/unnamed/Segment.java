package unnamed;

public final class Segment {
    public Vec32 start;
    public Vec32 end;

    public Segment(Vec32 start, Vec32 end) {
        this.start = start;
        this.end = end;
    }

    public Vec32 getStart() {
        return start;
    }

    public Vec32 direction() {
        return end.subtract(start).normalize();
    }

    /** Where the infinite line meets the plane, null if parallel. */
    public Vec32 intersect(Plane plane) {
        Vec32 d = end.subtract(start);
        double dn = d.dot(plane.normal);
        if (Math.abs(dn) < 1e-12) {
            return null;
        }
        return start.add(d.scale(-plane.signedDistance(start) / dn));
    }

    public Vec32 clipAgainst(Plane plane) {
        return intersect(plane);
    }

    public Vec32 intersect(Segment o) {
        return intersect(o, false, 1e-6);
    }

    /** The point on this line closest to the other line, or null (parallel, off the segments, gap over tol). */
    public Vec32 intersect(Segment o, boolean infinite, double tol) {
        Vec32 d1 = end.subtract(start);
        Vec32 d2 = o.end.subtract(o.start);
        Vec32 r = start.subtract(o.start);
        double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(r), e = d2.dot(r);
        double den = a * c - b * b;
        if (den <= 1e-12 * a * c) {
            return null;
        }
        double s = (b * e - c * d) / den;
        double t = (a * e - b * d) / den;
        if (!infinite && (s < 0 || s > 1 || t < 0 || t > 1)) {
            return null;
        }
        Vec32 p = start.add(d1.scale(s));
        return p.subtract(o.start.add(d2.scale(t))).length() > tol ? null : p;
    }

    public boolean contains(Point3 p) {
        Vec32 d = end.subtract(start);
        Vec32 v = new Vec32(p).subtract(start);
        double t = v.dot(d) / d.dot(d);
        return t >= 0 && t <= 1 && v.cross(d).length() < Vec32.EPS * Math.sqrt(d.dot(d));
    }

    public boolean containsPoint(Point3 p) {
        return contains(p);
    }
}
