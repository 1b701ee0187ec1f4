/*
 * Turns a finished sketch into a building block of height 2.4. The block sits at the maximum x and
 * y of the points and the z of the first point, with its outline stored relative to that corner.
 * It is added and listeners notified only when no two non-adjacent outline edges cross.
 */
package unnamed;

public final class SketchBlockTool extends SketchTool {
    public SketchBlockTool(ModelEditor context) {
        super(context, true);
    }

    @Override
    protected final void commit(java.util.List points) {
        Point2 max = new Point2(((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).x()))), ((Double) CollectionUtils.max(CollectionUtils.map(points, (point) -> ((Vector3) point).y()))));
        BuildingBlock block = new BuildingBlock();
        block.location = new Vector3(max.coords[0], max.coords[1], ((Vector3) points.get(0)).z());
        block.setHeight(2.4);
        // Consecutive duplicates are dropped so no zero-length edge reaches the crossing test
        // below.
        block.setExteriorPoints(PolygonUtils.removeConsecutiveDuplicates(CollectionUtils.map(points, (point) -> {
            return new Point2(((Vector3) point).x() - max.coords[0], ((Vector3) point).y() - max.coords[1]);
        })));
        java.util.List startPoints = block.getExteriorStartPoints();
        boolean selfIntersecting = false;

        // Each edge i, from start point i to the next with wraparound, is tested against the edges
        // from i + 2 on, so neighbouring edges are never compared; with four points this tests
        // edges 0 and 2, then 1 and 3.
        for(int i = 0; !selfIntersecting && i < startPoints.size(); ++i) {
            Point2 prevStart = (Point2)startPoints.get(i);
            Point2 currentStart = (Point2)startPoints.get((i + 1) % startPoints.size());
            Segment current = new Segment(new Vector3(prevStart.coords[0], prevStart.coords[1], 0.0), new Vector3(currentStart.coords[0], currentStart.coords[1], 0.0));

            for(int j = i + 2; !selfIntersecting && j < startPoints.size(); ++j) {
                // Edge 0 and the last edge share point 0, so that pair is skipped.
                if (i != 0 || j != startPoints.size() - 1) {
                    Point2 start = (Point2)startPoints.get(j);
                    Point2 end = (Point2)startPoints.get((j + 1) % startPoints.size());
                    Vector3 intersection = current.intersect(new Segment(new Vector3(start.coords[0], start.coords[1], 0.0), new Vector3(end.coords[0], end.coords[1], 0.0)));
                    if (intersection != null) {
                        selfIntersecting = true;
                    }
                }
            }
        }

        // A crossing outline is dropped without any message.
        if (!selfIntersecting) {
            this.context.model.add(block);
            this.context.eventHub.notifyChanged();
        }

    }
}
