package unnamed;

/**
 * Pairs a Point2 with a Segment as two final fields, set once without checks.
 */
public final class Intersection {
    public final Point2 point;
    public final Segment segment;

    public Intersection(Point2 point, Segment segment) {
        this.point = point;
        this.segment = segment;
    }
}
