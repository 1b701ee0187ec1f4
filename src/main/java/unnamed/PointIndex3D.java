/*
 * Looks up the value at a 3D point by matching any stored Entry3D within 5.0E-4 of the probe. get
 * collects candidates from a box around the point, then keeps the first whose true distance passes
 * the tolerance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class PointIndex3D {
    public SpatialIndex index = new SpatialIndex();

    /**
     * Zero-size box at the point; get widens this same box for its query.
     */
    public static BoundingBox boundsOf(Vector3 point) {
        return new BoundingBox(point.getX(), point.getY(), point.getZ(), point.getX(), point.getY(), point.getZ());
    }

    public final Object get(Vector3 point) {
        var list = new ArrayList();
        var bounds = boundsOf(point);
        bounds.expand(5.0E-4);

        index.collectInto(list, bounds);

        Optional optional = Optional.empty();
        for (var entry : (List<Entry3D>) list) {
            if (Math.sqrt(entry.point.minus(point).lengthSquared()) <= 5.0E-4) {
                optional = Optional.of(entry);
                break;
            }
        }

        // Yields null when nothing is near enough or when the matched value is null.
        return optional.map((Function<Entry3D, Object>) Entry3D::getValue).orElse(null);
    }
}
