/*
 * Turns a finished rectangle's points into a Polygon3D, adds it to the model and notifies
 * listeners. Its location is the componentwise maximum of x, y and z, and its vertices are stored
 * relative to that corner.
 */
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
        // For points (0,0,0) and (2,1,3) the location is (2,1,3), and the vertices become
        // (-2,-1,-3) and (0,0,0).
        Vector3 max = new Vector3((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).x())), (Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).y())), (Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).z())));
        Polygon3D block = new Polygon3D();
        block.location = new Vector3(max.x(), max.y(), max.z());
        block.vertices = CollectionUtils.map(points, (point) -> {
            return new Vector3(((Vector3) point).x() - max.x(), ((Vector3) point).y() - max.y(), ((Vector3) point).z() - max.z());
        });
        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
