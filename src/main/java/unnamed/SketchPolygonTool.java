/*
 * Turns a finished sketch into a Polygon3D located at the componentwise maximum of its points,
 * with vertices stored as offsets from that corner, then adds it and notifies listeners.
 */
package unnamed;

public final class SketchPolygonTool extends SketchTool {
    public SketchPolygonTool(ModelEditor context) {
        super(context, false);
    }

    @Override
    protected final void commit(java.util.List points) {
        Vector3 max = new Vector3(((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).x()))), ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).y()))), ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).z()))));
        Polygon3D block = new Polygon3D();
        block.location = new Vector3(max.x(), max.y(), max.z());
        // Subtracting the corner leaves every vertex coordinate zero or negative.
        block.vertices = CollectionUtils.map(points, (point) -> new Vector3((Vector3) point).subtract(max));

        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
