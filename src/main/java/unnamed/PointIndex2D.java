/*
 * Maps 2D points to values, treating points within 5.0E-4 of each other as the same key. Each
 * point is stored in a SpatialIndex as a zero-size box at z = 0 that wraps a PointEntry. A lookup
 * queries a box grown around the probe, then takes the first candidate whose true distance is
 * within the tolerance. getOrCompute stores a computed value when no close point exists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class PointIndex2D<T> {
    private SpatialIndex index = new SpatialIndex();

    public final void put(Point2 point, Object value) {
        this.index.insert(boundsOf(point), new PointEntry(point, value));
    }

    private static BoundingBox boundsOf(Point2 point) {
        return new BoundingBox(point.coords[0], point.coords[1], 0.0, point.coords[0], point.coords[1], 0.0);
    }

    public final T get(Point2 point) {
        // Returns null when no point is close enough. A stored null value reads the same way,
        // because Optional.map turns it into empty.
        return (T) findNearby(point).map((Function<PointEntry, Object>) PointEntry::getValue).orElse(null);
    }

    private Optional findNearby(Point2 point) {
        var list = new ArrayList();
        var bounds = boundsOf(point);
        // The widened box only narrows the candidates; isWithin makes the final decision.
        bounds.expand(5.0E-4);

        this.index.collectInto(list, bounds);
        // If several points lie within the tolerance, the first one the index returns wins.
        for (var entry : (List<PointEntry>) list) {
            if (isWithin(point, entry.point)) {
                return Optional.of(entry);
            }
        }

        return Optional.empty();
    }

    public final T getOrCompute(Point2 point, Function mapper) {
        // A stored null value also counts as missing here, so mapper runs again and another entry
        // is put.
        return (T) findNearby(point).map((Function<PointEntry, Object>) PointEntry::getValue).orElseGet(() -> {
            var value = mapper.apply(point);
            this.put(point, value);

            return value;
        });
    }

    private static boolean isWithin(Point2 point, Point2 other) {
        var diff = other.minus(point);
        var lengthSquared = diff.lengthSquared();
        var length = Math.sqrt(lengthSquared);

        return length <= 5.0E-4;
    }
}
