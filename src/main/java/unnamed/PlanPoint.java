/*
 * Wraps one Point2, returning that same instance from every point accessor and exposing its first
 * two coordinates as x and y.
 */
package unnamed;

public final class PlanPoint {
    public Point2 point;

    public PlanPoint(double x, double y) {
        point = new Point2(x, y);
    }

    public PlanPoint(Point2 point) {
        // Keeps the caller's instance rather than a copy, so later changes to it show through
        // here.
        this.point = point;
    }

    public Point2 getPoint() {
        return point;
    }

    public Point2 getPosition() {
        return point;
    }

    public Point2 start() {
        return point;
    }

    public double getX() {
        return point.coords[0];
    }

    public double getY() {
        return point.coords[1];
    }

    @Override
    public String toString() {
        return point.toString();
    }
}
