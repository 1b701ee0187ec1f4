/*
 * Turns a finished sketch into a prism, adds it and notifies listeners. The base ring holds the
 * points as offsets from the componentwise maximum of x, y and z, which becomes the prism's
 * location.
 */
package unnamed;

import java.util.Collections;

public final class SketchPrismTool extends SketchTool {
    public SketchPrismTool(ModelEditor context) {
        super(context, false);
    }

    @Override
    protected final void commit(java.util.List points) {
        Vector3 max = new Vector3(((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).x()))), ((Double)CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).y()))), ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).z()))));
        java.util.List baseRing = CollectionUtils.map(points, (point) -> new Vector3((Vector3) point).subtract(max));
        // The ring is reversed when its computed normal has negative z, so the stored base never
        // faces down.
        if (PolygonUtils.computeNormal(baseRing).z()  < 0.0) {
            Collections.reverse(baseRing);
        }

        Prism block = new Prism();
        block.location = new Vector3(max.x(), max.y(), max.z());
        block.baseVertices = baseRing;

        this.context.model.add(block);
        this.context.eventHub.notifyChanged();
    }
}
