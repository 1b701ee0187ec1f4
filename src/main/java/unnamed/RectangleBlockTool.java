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
        Point2 max = new Point2(((Double)CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).x()))), ((Double)CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).y()))));
        BuildingBlock block = new BuildingBlock();
        block.location = new Vec32(max.coords[0], max.coords[1], ((Vec32)points.get(0)).z());
        block.setHeight(2.4);
        block.setExteriorPoints(CollectionUtils.map(points, (point) -> new Point2(((Vec32) point).x() - max.coords[0], ((Vec32) point).y() - max.coords[1])));
        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
