/*
 * A segment between two mutable end vectors, with line/plane and line/line intersection and a
 * point-on-segment test. The intersections treat it as the line start + t(end − start), with t
 * from 0 to 1 covering the segment itself.
 */
package unnamed;

public final class Segment {
    public Vector3 start;
    public Vector3 end;

    public Segment(Vector3 start, Vector3 end) {
        this.start = start;
        this.end = end;
    }

    public Vector3 getStart() {
        return start;
    }

    public Vector3 direction() {
        // A zero-length segment gives the zero vector.
        return end.subtract(start).normalize();
    }

    /** Where the infinite line meets the plane, null if parallel. */
    public Vector3 intersect(Plane plane) {
        Vector3 d = end.subtract(start);
        double dn = d.dot(plane.normal);
        // A direction nearly perpendicular to the normal means the line runs parallel to the
        // plane.
        if (Math.abs(dn) < 1e-12) {
            return null;
        }
        // t = −distance/dn is not clamped, so the point may lie beyond either end; e.g. start
        // (0,0,−1) and end (0,0,1) against the plane z = 0 give dn = 2, t = 0.5 and the point
        // (0,0,0).
        return start.add(d.scale(-plane.signedDistance(start) / dn));
    }

    public Vector3 clipAgainst(Plane plane) {
        return intersect(plane);
    }

    public Vector3 intersect(Segment o) {
        return intersect(o, false, 1e-6);
    }

    /** The point on this line closest to the other line, or null (parallel, off the segments, gap over tol). */
    public Vector3 intersect(Segment o, boolean infinite, double tol) {
        Vector3 d1 = end.subtract(start);
        Vector3 d2 = o.end.subtract(o.start);
        Vector3 r = start.subtract(o.start);
        // s and t minimize the gap between the two lines. den equals |d1 × d2|², and comparing it
        // relative to a·c keeps the parallel test independent of the segment lengths.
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
        Vector3 p = start.add(d1.scale(s));
        // When the closest points are within tol the lines are taken to meet, at the point on this
        // line.
        return p.subtract(o.start.add(d2.scale(t))).length() > tol ? null : p;
    }

    public boolean contains(Point3 p) {
        Vector3 d = end.subtract(start);
        Vector3 v = new Vector3(p).subtract(start);
        double t = v.dot(d) / d.dot(d);
        // |v × d| is the distance from the line times |d|, so this tests distance below EPS; a
        // zero-length segment makes t NaN and so returns false.
        return t >= 0 && t <= 1 && v.cross(d).length() < Vector3.EPS * Math.sqrt(d.dot(d));
    }

    public boolean containsPoint(Point3 p) {
        return contains(p);
    }
}
