package unnamed;

import java.util.Collections;

public final class PathTool extends SketchTool {
    public PathTool(ModelEditor context) {
        super(context, false);
    }

    @Override
    protected final void commit(java.util.List points) {
        Vector3 min = new Vector3((double )((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).x()))), (double)((Double)CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).y()))), (double)((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).z()))));
        java.util.List baseRing = CollectionUtils.map(points, (point) -> new Vector3((Vector3) point).subtract(min));
        if (PolygonUtils.computeNormal(baseRing).z()  < 0.0) {
            Collections.reverse(baseRing);
        }

        Prism block = new Prism();
        block.location = new Vector3(min.x(), min.y(), min.z());
        block.baseVertices = baseRing;

        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
