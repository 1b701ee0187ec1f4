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
        var size = 1.0E6;
        double x = 0;
        double y = 0;
        double z = 0;
        this.root = new OctreeNode(x, y, z, size);
    }

    public final void insert(BoundingBox bounds, Object value) {
        this.root.insert(bounds, value);
    }

    public final List<T> query(BoundingBox bounds) {
        var list = new ArrayList();
        collectInto(list, bounds);

        return list;
    }

    public final void collectInto(Collection results, BoundingBox bounds) {
        this.root.collectOverlapping(results, bounds);
    }
}
