/*
 * Pairs a bounding box with an arbitrary value; both fields are final.
 */
package unnamed;

final class OctreeEntry {
    final BoundingBox bounds;
    final Object value;

    public OctreeEntry(BoundingBox bounds, Object value) {
        this.bounds = bounds;
        this.value = value;
    }
}
