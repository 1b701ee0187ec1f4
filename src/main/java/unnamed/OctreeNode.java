/*
 * Node of a fixed-size octree that stores values under axis-aligned bounding boxes. insert walks
 * down from a node and keeps any box whose min and max corners fall in different octants at the
 * current level. A node splits into all eight children at once when it holds five or more entries
 * and its size is at least 1.0. collectOverlapping uses the same octant test to visit only the
 * subtrees a query box can reach, and tests each stored box it meets. Children are created
 * together, so a null children[0] means the node has none.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class OctreeNode {

    /**
     * Either all null or all set, because one split fills every slot.
     */
    private final OctreeNode[] children = new OctreeNode[8];
    private final double centerX;
    private final double centerY;
    private final double centerZ;
    /**
     * Edge length of this cube; each child gets half.
     */
    private final double size;
    /**
     * Entries stored at this node, including every box that straddles its octant boundaries.
     */
    private List items = new ArrayList<>();

    public OctreeNode(double centerX, double centerY, double centerZ, double size) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.size = size;
    }

    public final void insert(BoundingBox bounds, Object value) {
        OctreeNode node = this;

        while (true) {
            var minOctant = node.octantOf(bounds.min());
            var maxOctant = node.octantOf(bounds.max());

            // Boxes spanning several octants stay in this node.
            if (minOctant != maxOctant) {
                node.items.add(new OctreeEntry(bounds, value));
                return;
            }

            // With fewer than five entries, or with a size under 1.0, the box is simply appended
            // here. When children already exist, the loop descends one level and repeats the test.
            if (node.items.size() >= 5 && node.size >= 1.0) {
                if (node.children[minOctant] != null) {
                    node = node.children[minOctant];
                    continue;
                }

                for (var i = 0; i < 8; ++i) {
                    node.children[i] = node.createChild(i);
                }

                // Old entries are reinserted starting from this node. The fresh list starts empty,
                // so entries land back here until the node holds five again; only later ones
                // descend into a child.
                var oldItems = node.items;
                node.items = new ArrayList<>();

                node.insert(bounds, value);

                for (var entry : (List<OctreeEntry>) oldItems) {
                    node.insert(entry.bounds, entry.value);
                }

                return;
            }

            node.items.add(new OctreeEntry(bounds, value));
            return;
        }
    }

    public final void collectOverlapping(Collection results, BoundingBox bounds) {
        OctreeNode node = this;

        while (true) {
            var minOctant = node.octantOf(bounds.min());
            var maxOctant = node.octantOf(bounds.max());

            // Entries here are tested even when the query's corners share an octant, since
            // straddling boxes stay at this level.
            for (var entry : (List<OctreeEntry>) node.items) {
                if (entry.bounds.intersects(bounds)) {
                    results.add(entry.value);
                }
            }

            if (node.children[0] == null) {
                return;
            }

            // A query spanning several octants may overlap any child, so all eight are searched
            // recursively. Otherwise the loop follows only the single child that holds both
            // corners.
            if (minOctant != maxOctant) {
                break;
            }

            node = node.children[minOctant];
        }

        OctreeNode[] childArray = node.children;
        var childCount = childArray.length;

        for (var i = 0; i < childCount; ++i) {
            childArray[i].collectOverlapping(results, bounds);
        }
    }

    private OctreeNode createChild(int i) {
        // Each child's center lies a quarter of the parent size from the parent center on every
        // axis. A parent of size 8 at the origin gives child 5 a size of 4, centered at (2, -2,
        // 2).
        var childSize = this.size / 2;
        var x = this.centerX;
        var y = this.centerY;
        var z = this.centerZ;

        if (i == 0)
            return new OctreeNode(x - (childSize / 2), y - (childSize / 2), z - (childSize / 2), childSize);
        else if (i == 1)
            return new OctreeNode(x - (childSize / 2), y - (childSize / 2), z + (childSize / 2), childSize);
        else if (i == 2)
            return new OctreeNode(x - (childSize / 2), y + (childSize / 2), z - (childSize / 2), childSize);
        else if (i == 3)
            return new OctreeNode(x - (childSize / 2), y + (childSize / 2), z + (childSize / 2), childSize);
        else if (i == 4)
            return new OctreeNode(x + (childSize / 2), y - (childSize / 2), z - (childSize / 2), childSize);
        else if (i == 5)
            return new OctreeNode(x + (childSize / 2), y - (childSize / 2), z + (childSize / 2), childSize);
        else if (i == 6)
            return new OctreeNode(x + (childSize / 2), y + (childSize / 2), z - (childSize / 2), childSize);
        else if (i == 7)
            return new OctreeNode(x + (childSize / 2), y + (childSize / 2), z + (childSize / 2), childSize);
        else throw new IllegalArgumentException("Illegal argument: " + i);
    }

    private int octantOf(Vector3 point) {
        return octantAt(point.getX(), point.getY(), point.getZ());
    }

    /**
     * A coordinate at or above the center adds 4 for x, 2 for y and 1 for z, and a coordinate
     * equal to the center counts as the upper half. For example, (cx+1, cy-1, cz) gives 4+0+1 = 5,
     * which matches createChild's numbering.
     */
    private int octantAt(double x, double y, double z) {
        if (x < this.centerX) {
            if (y < this.centerY) {
                if (z < this.centerZ)
                    return 0;
                else
                    return 1;
            } else {
                if (z < this.centerZ)
                    return 2;
                else
                    return 3;
            }
        } else {
            if (y < this.centerY) {
                if (z < this.centerZ)
                    return 4;
                else
                    return 5;
            } else {
                if (z < this.centerZ)
                    return 6;
                else
                    return 7;
            }
        }
    }
}
