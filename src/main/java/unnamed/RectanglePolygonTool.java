package unnamed;

import com.jogamp.opengl.glu.GLU;

public final class RectanglePolygonTool extends RectangleTool {
    private final GLU glu;

    public RectanglePolygonTool(ModelEditor context) {
        super(context, false);
        this.glu = new GLU();
    }

    @Override
    protected final void commit(java.util.List points) {
        Vec32 max = new Vec32((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).x())), (Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).y())), (Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vec32) point).z())));
        Polygon3D block = new Polygon3D();
        block.location = new Vec32(max.x(), max.y(), max.z());
        block.vertices = CollectionUtils.map(points, (point) -> {
            return new Vec32(((Vec32) point).x() - max.x(), ((Vec32) point).y() - max.y(), ((Vec32) point).z() - max.z());
        });
        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
