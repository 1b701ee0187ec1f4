package unnamed;

public final class SketchPolygonTool extends SketchTool {
    public SketchPolygonTool(ModelEditor context) {
        super(context, false);
    }

    @Override
    protected final void commit(java.util.List points) {
        Vec32 max = new Vec32(((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).x()))), ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).y()))), ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).z()))));
        Polygon3D block = new Polygon3D();
        block.location = new Vec32(max.x(), max.y(), max.z());
        block.vertices = CollectionUtils.map(points, (point) -> new Vec32((Vec32) point).subtract(max));

        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
