/*
 * Thin wrapper around one OctreeNode root that turns box inserts and overlap queries into calls on
 * the tree.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SpatialIndex<T> {

    private OctreeNode root;

    public SpatialIndex() {
        this((byte) 0);
    }

    private SpatialIndex(byte marker) {
        // The root is a cube of edge 1.0E6 centered on the origin.
        this.root = new OctreeNode(0, 0, 0, 1.0E6);
    }

    public final void insert(BoundingBox bounds, Object value) {
        this.root.insert(bounds, value);
    }

    public final List<T> query(BoundingBox bounds) {
        var list = new ArrayList();
        collectInto(list, bounds);

        return list;
    }

    /**
     * Appends matches to results without clearing it first.
     */
    public final void collectInto(Collection results, BoundingBox bounds) {
        this.root.collectOverlapping(results, bounds);
    }
}
