/*
 * Builds a building block of height 2.4 from the finished rectangle's points, adds it to the model
 * and notifies listeners.
 */
package unnamed;

import com.jogamp.opengl.glu.GLU;

public final class RectangleBlockTool extends RectangleTool {
    private final GLU glu;

    public RectangleBlockTool(ModelEditor context) {
        super(context, true);
        this.glu = new GLU();
    }

    @Override
    protected final void commit(java.util.List points) {
        // Translate to local coordinate system.
        Point2 max = new Point2(((Double)CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).x()))), ((Double)CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).y()))));
        BuildingBlock block = new BuildingBlock();
        block.location = new Vector3(max.coords[0], max.coords[1], ((Vector3)points.get(0)).z());
        block.setHeight(2.4);
        block.setExteriorPoints(CollectionUtils.map(points, (point) -> new Point2(((Vector3) point).x() - max.coords[0], ((Vector3) point).y() - max.coords[1])));
        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
