/*
 * Edits the exterior outline of `editor.selected`, chosen at construction between inserting and
 * removing corners. In insert mode, a press splits the exterior wall nearest the snapped cursor at
 * that point, unless it matches an existing corner, then merges spaces and grabs the nearest
 * outline point. Mouse moves then write the snapped cursor into that point until release. In
 * remove mode, a press finds the outline corner nearest the cursor and merges the two exterior
 * walls meeting there, but only when the outline has more than three points. The code treats
 * outline point `i` as the start of exterior wall `i`, whose end is point `i+1`, wrapping around.
 */
package unnamed;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public final class PolygonEditTool implements Tool {
    public PolygonEditTool(ModelCanvas editor, boolean insert) {
        this.editor = editor;
        snapper = new PlanSnapper(editor);
        insertMode = insert;
    }

    private final ModelCanvas editor;
    private final PlanSnapper snapper;
    /**
     * Only set in insert mode, and cleared again on release or reset.
     */
    private PlanPoint draggedPoint;
    private Point2 cursor;
    private boolean insertMode;

    @Override
    public final void reset() {
        editor.canvas.redraw();
        editor.setStatus("");
        snapper.clear();
        draggedPoint = null;
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        if (e.button != 1) return;

        editor.canvas.redraw();

        if (editor.selected != null) {
            if (insertMode) {
                PlanPoint newPoint = new PlanPoint(cursor);

                // 삽입된 점으로부터 가장 가까운 벽 찾기
                BuildingBlock building = editor.selected;
                List<PlanPoint> outline = editor.selected.getExteriorEndPoints();
                int nearestWallIndex = 0;
                double nearestDistance = Double.POSITIVE_INFINITY;

                // Outline edge `i` runs from point `i` to point `i+1`, and the last edge wraps
                // back to point 0. Because the comparison is strict, ties keep the earlier edge.
                for (int i = 0; i < outline.size(); i++) {
                    PlanPoint item = outline.get(i), rItem = outline.get((i + 1) % outline.size());
                    Segment segment = new Segment(new Vector3(item.getPoint()), new Vector3(rItem.getPoint()));
                    Point2 newPos = newPoint.getPoint();

                    // 선분 위에서 새 점과 가장 가까운 점
                    Vector3 closest = segment.start;
                    Vector3 axis = segment.end.subtract(segment.start);
                    // `t` is the projection parameter along the edge: below 0 keeps the start,
                    // above 1 uses the end, and otherwise interpolates. Example: edge (0,0)-(10,0)
                    // and point (4,3) give t=0.4, closest point (4,0) and distance 3.
                    double t = axis.dot(new Vector3(newPos).subtract(segment.start)) / axis.dot(axis);
                    if (!(t < 0.0)) {
                        if (t > 1.0) closest = segment.end;
                        else closest = segment.start.add(segment.end.subtract(segment.start).scale(t));
                    }
                    double distance = Math.sqrt(new Vector3(newPos).subtract(closest).lengthSquared());

                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestWallIndex = i;
                    }
                }

                // If the point nearly equals an existing corner, no wall is split and that corner
                // becomes the dragged point below.
                if (!CollectionUtil.anyMatch(outline, i -> newPoint.getPoint().nearlyEquals(i.getPoint()))) {
                    // 외벽을 분할
                    List<WallSegment> exteriorWalls = building.exteriorWalls;
                    WallSegment nearestWall = exteriorWalls.get(nearestWallIndex);
                    // The nearest wall is replaced in place by its split pieces, so the outline
                    // order and the index link between points and walls are kept.
                    exteriorWalls.remove(nearestWallIndex);
                    exteriorWalls.addAll(nearestWallIndex, WallSegment.splitAt(nearestWall, List.of(newPoint.getPoint())));
                    building.setExteriorWalls(exteriorWalls);
                }

                building.mergeSpaces();

                // The dragged point is found by distance to the cursor among the outline after
                // splitting and merging, not by reference to `newPoint`.
                draggedPoint = CollectionUtil.minBy(
                        editor.selected.getExteriorEndPoints(),
                        i -> Math.sqrt(i.getPoint().subtract(cursor).lengthSquared())
                );
            } else {
                PlanPoint newPoint = new PlanPoint(cursor);

                BuildingBlock building = editor.selected;
                List<PlanPoint> polygonPoints = editor.selected.getExteriorEndPoints();

                // The check leaves at least three corners, so the outline is never reduced below a
                // triangle.
                if (polygonPoints.size() > 3) {
                    // 먼저 어떤 점이 제거된 것인지 찾은 뒤, 이전에 있던 벽과 다음에 있던 벽을 합침
                    int nearestPoint = 0;
                    double nearestPointDistance = Double.POSITIVE_INFINITY;

                    for (int i = 0; i < polygonPoints.size(); i++) {
                        PlanPoint item = polygonPoints.get(i);
                        Point2 newPos = newPoint.getPoint();
                        double distance = Math.sqrt(item.getPoint().subtract(newPos).lengthSquared());

                        if (distance < nearestPointDistance) {
                            nearestPointDistance = distance;
                            nearestPoint = i;
                        }
                    }

                    List<WallSegment> exteriorWalls = building.exteriorWalls;
                    // The wall ending at the corner is at index `nearestPoint - 1`, wrapping to
                    // the last wall for corner 0, and the wall starting there is at
                    // `nearestPoint`. Example for corner 0 of n walls: wall n-1 is removed, the
                    // index n-1 is now past the end and resets to 0, wall 0 is removed, and the
                    // merged wall goes in at 0. For corner k>0, both removals hit index k-1, where
                    // the merged wall then goes.
                    int firstWallIndex = nearestPoint - 1;
                    if (firstWallIndex < 0) firstWallIndex += exteriorWalls.size();
                    WallSegment firstSegment = exteriorWalls.get(firstWallIndex),
                            secondSegment = exteriorWalls.get(nearestPoint);
                    exteriorWalls.remove(firstWallIndex);
                    if (firstWallIndex >= exteriorWalls.size()) firstWallIndex = 0;
                    exteriorWalls.remove(firstWallIndex);
                    exteriorWalls.add(firstWallIndex, WallSegment.merge(firstSegment, secondSegment));
                    building.setExteriorWalls(exteriorWalls);
                }
            }

            editor.modelEvents.notifyChanged(); // Trigger model change notification
        }
    }

    @Override
    public final void mouseUp(MouseEvent e) {
        // Releasing ends any drag; the point stays where the last move left it.
        draggedPoint = null;
        editor.canvas.redraw();
        editor.modelEvents.notifyChanged(); // Trigger model change notification
    }

    @Override
    public final void mouseMove(MouseEvent e) {
        // Keep the dragged point out of snapping
        snapper.setExcluded(draggedPoint == null ? Set.of() : Set.of(draggedPoint));

        // The cursor snaps without a reference point.
        cursor = snapper.computeSnap(new Point2(e.x, e.y), null);
        editor.setStatus(String.format("(%.3f, %.3f)", cursor.coords[0], cursor.coords[1]));

        // While dragging, the snapped cursor is written straight into the point, so the outline
        // follows the mouse.
        if (draggedPoint != null) draggedPoint.point = cursor;

        editor.canvas.redraw();
    }

    @Override
    public final void paint(GC gc) {
        if (cursor != null) {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(editor.toScreenX(cursor.coords[0]) - 2, editor.toScreenY(cursor.coords[1]) - 2, 5, 5);
        }
        snapper.paint(gc);
    }
}
