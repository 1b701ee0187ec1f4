package unnamed;

public final class PointSetTool extends SketchTool {
    public PointSetTool(ModelEditor context) {
        super(context, false);
    }

    @Override
    protected final void commit(java.util.List points) {
        Vector3 minSquare = new Vector3((double) ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).x()))), (double) ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).y()))), (double) ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).z()))));
        Polygon3D block = new Polygon3D();
        block.location = new Vector3(minSquare.x(), minSquare.y(), minSquare.z());
        block.vertices = CollectionUtils.map(points, (point) -> new Vector3((Vector3) point).subtract(minSquare));

        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
