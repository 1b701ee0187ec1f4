/*
 * Links a Point2 to any value, exposing the point as a field and the value through getValue.
 */
package unnamed;

public final class PointEntry {
    public final Point2 point;
    private final Object value;

    public PointEntry(Point2 point, Object value) {
        this.point = point;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
