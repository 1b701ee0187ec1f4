/*
 * Moves selected plan geometry in two clicks. The first left click snaps an anchor and records the
 * original position of every point or opening to be moved. Each mouse move then applies the offset
 * from the anchor to those recorded originals, and a second click while a target exists splits
 * spaces and commits. A typed length can commit an exact move instead. `reset` writes every
 * recorded original back, so clearing the maps before `reset` keeps a move, while calling `reset`
 * alone undoes it. Openings do not move freely but slide along their wall as a 0..1 fraction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public final class PlanMoveTool implements Tool {

    public PlanMoveTool(ModelCanvas editor) {
        this.editor = editor;
        snapper = new PlanSnapper(editor);
        lengthInput = new PlanLengthInput(editor);

        // Enter on a typed length moves exactly that distance from the anchor toward the point
        // supplied by the input. The maps are cleared before `reset` so that `reset` has nothing
        // to restore and the move stays.
        lengthInput.attach((BiConsumer<Double, Point2>) (distance, towards) -> {
            moveBy(PlanLengthInput.extendAlong(anchor, towards, distance).subtract(anchor));
            pointMoves.clear();
            openingMoves.clear();
            reset();
        });
    }

    private final ModelCanvas editor;
    private final PlanSnapper snapper;
    private final PlanLengthInput lengthInput;

    /**
     * `anchor` is non-null from the first click until the move is committed or reset. `cursor` is
     * the last snapped mouse position, and `target` is the last resolved destination.
     */
    private Point2 anchor, cursor, target;

    // 메시 단위 이동 변환: 포인트 -> 이동 전 위치
    private Map<PlanPoint, Point2> pointMoves = new HashMap<>();
    // 개구부 슬라이드 변환: 개구부 -> 이동 전 평면 위치
    private Map<Opening, Double> openingMoves = new HashMap<>();
    /**
     * Maps each opening of the selected block to the wall holding it. It is rebuilt on each first
     * click and lets `moveBy` project an opening onto its own wall.
     */
    private Map<Opening, WallSegment> openingWalls = new HashMap<>();

    @Override
    public final void reset() {
        anchor = null;
        target = null;
        editor.canvas.redraw();
        editor.setStatus("");
        snapper.clear();
        lengthInput.reset();

        // Writes the recorded originals back, undoing an uncommitted move. When a move was
        // committed, the maps are already empty and this does nothing.
        for (var pointMove : pointMoves.entrySet()) {
            pointMove.getKey().point = pointMove.getValue();
        }
        pointMoves.clear();

        for (var openingMove : openingMoves.entrySet()) {
            openingMove.getKey().position = openingMove.getValue();
        }
        openingMoves.clear();

        openingWalls.clear();
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        if (e.button != 1) return;

        // A first click starts a move. A later click only commits once a mouse move has set
        // `target`.
        if (anchor == null) {
            // 선택 대상 부품에서 병합 대상이 될 수 있는 내부 벽을 먼저 병합
            if (editor.selected != null) {
                var space = editor.selected;
                space.mergeSpaces();
            }

            // The anchor is snapped without a reference point, because no move exists yet.
            anchor = snapper.computeSnap(new Point2(e.x, e.y), null);

            List<PlanPoint> selectedPoints = new ArrayList<>();
            List<Opening> selectedOpenings = new ArrayList<>();

            // Walls and measure lines contribute both endpoints, and openings are collected apart.
            // Endpoints shared by neighbouring walls become a single map key below, so each point
            // moves once.
            for (var component : editor.copySelection()) {
                if (component instanceof WallSegment segment) {
                    selectedPoints.add(segment.getStart());
                    selectedPoints.add(segment.end);
                } else if (component instanceof MeasureLine segment) {
                    selectedPoints.add(segment.start);
                    selectedPoints.add(segment.end);
                } else if (component instanceof Opening opening) {
                    selectedOpenings.add(opening);
                }
            }

            // 선택된 피처가 없으면 근처 스냅 대상에 따라 기본 선택 구성
            if (selectedPoints.isEmpty() && selectedOpenings.isEmpty()) {
                // When nothing is selected, points of `editor.selected` lying within 0.0001 of the
                // snapper's `snapSegment` endpoints, or else of its `snapPoint`, become the points
                // to move. Grabbing near a segment thus moves both of its ends, and grabbing near
                // a point moves that point.
                List<Point2> snapFeatures;

                if (snapper.snapSegment != null)
                    snapFeatures = List.of(new Point2(snapper.snapSegment.start), new Point2(snapper.snapSegment.end));
                else if (snapper.snapPoint != null)
                    snapFeatures = List.of(snapper.snapPoint);
                else
                    snapFeatures = List.of();

                // Gathers the exterior end points and both ends of every interior wall; a null
                // block gives an empty list.
                Function<BuildingBlock, List<PlanPoint>> getSpaceMeshFeatures = b -> {
                    List<PlanPoint> result = new ArrayList<>();

                    if (b == null) return result;

                    result.addAll(b.getExteriorEndPoints());
                    b.interiorWalls.forEach(i -> {
                        result.add(i.getStart());
                        result.add(i.end);
                    });

                    return result;
                };

                selectedPoints.addAll(CollectionUtil.filter(
                        getSpaceMeshFeatures.apply(editor.selected),
                        item -> {
                            Point2 itemPos = item.getPoint();

                            return CollectionUtil.anyMatch(snapFeatures, p -> Math.sqrt(p.subtract(itemPos).lengthSquared()) < 0.0001);
                        }));
            }

            // Each recorded value is the original that `moveBy` offsets from and that `reset`
            // restores. Openings are recorded only when no point is moving.
            if (selectedPoints.isEmpty()) {
                // 포인트가 선택되지 않았으면 핸들 이동
                selectedOpenings.forEach(f -> openingMoves.put(f, f.position));
            } else
                selectedPoints.forEach(f -> pointMoves.put(f, f.getPoint()));

            // The wall lookup is rebuilt from the current walls because `mergeSpaces` above can
            // change them.
            openingWalls.clear();
            if (editor.selected != null) {
                var walls = CollectionUtil.concat(editor.selected.interiorWalls, editor.selected.exteriorWalls);

                for (var w : walls) {
                    w.openings.forEach(h -> openingWalls.put(h, w));
                }
            }
        } else if (target != null) {
            // 공간 분할
            if (editor.selected != null)
                MemberSplitter.splitAll(editor.selected);

            // Clearing the original-position maps before `reset` commits the move, since `reset`
            // then has nothing to restore.
            pointMoves.clear();
            openingMoves.clear();
            openingWalls.clear();
            reset();
            reset();
        }
        // Runs after every left click, including the one that only starts a move.
        editor.modelEvents.notifyChanged(); // Trigger model change notification
        editor.canvas.redraw();
    }

    /**
     * Starts a move of all selected walls and measure lines, anchored at the snapped screen
     * position of their smallest x and smallest y in plan units. Openings are not included. With
     * no such item selected, both minimums stay at `Integer.MAX_VALUE` and that value is what gets
     * converted to screen coordinates.
     */
    public final void centerOnContent() {
        double minX = Integer.MAX_VALUE;
        double minY = Integer.MAX_VALUE;
        List<PlanPoint> moveTargets = new ArrayList<>();

        for (var component : editor.copySelection()) {
            if (component instanceof WallSegment segment) {
                moveTargets.add(segment.getStart());
                moveTargets.add(segment.end);

                minX = Math.min(minX, segment.getStart().getPoint().coords[0]);
                minX = Math.min(minX, segment.end.getPoint().coords[0]);

                minY = Math.min(minY, segment.getStart().getPoint().coords[1]);
                minY = Math.min(minY, segment.end.getPoint().coords[1]);
            }

            if (component instanceof MeasureLine segment) {
                moveTargets.add(segment.start);
                moveTargets.add(segment.end);

                minX = Math.min(minX, segment.start.getPoint().coords[0]);
                minX = Math.min(minX, segment.end.getPoint().coords[0]);

                minY = Math.min(minY, segment.start.getPoint().coords[1]);
                minY = Math.min(minY, segment.end.getPoint().coords[1]);
            }
        }

        int centerScreenX = editor.toScreenX(minX);
        int centerScreenY = editor.toScreenY(minY);
        anchor = snapper.computeSnap(new Point2(centerScreenX, centerScreenY), null);
        moveTargets.forEach(f -> pointMoves.put(f, f.getPoint()));
    }

    @Override
    public final void mouseUp(MouseEvent e) {
        editor.modelEvents.notifyChanged();
    }

    @Override
    public final void mouseMove(MouseEvent e) {
        // Update snapper to exclude features currently being moved
        snapper.setExcluded(pointMoves.keySet());

        // Before a move starts, `anchor` is null and the cursor snaps without a reference.
        cursor = snapper.computeSnap(new Point2(e.x, e.y), anchor);

        if (anchor != null) {
            target = cursor;
            // The raw target is passed through the length input's `resolvePlanPoint` before the
            // offset is taken.
            target = lengthInput.resolvePlanPoint(target);
            // Every move recomputes positions from the originals, so offsets never accumulate
            // across mouse moves. Example: anchor (1,1) and target (4,5) give delta (3,4), and
            // each point becomes its original plus (3,4).
            moveBy(target.subtract(anchor));

            // The status shows the straight-line length of the offset; delta (3,4) shows as 5.000
            // followed by the model unit.
            double diagonalDistance = Math.sqrt(target.subtract(anchor).lengthSquared());
            editor.setStatus(String.format("(%.3f, %.3f) %.3f%s", cursor.coords[0], cursor.coords[1], diagonalDistance, editor.model.getUnit()));
        } else {
            editor.setStatus(String.format("(%.3f, %.3f)", cursor.coords[0], cursor.coords[1]));
        }

        editor.canvas.redraw();
    }

    private void moveBy(Point2 delta) {
        // Apply deltas to features and handles
        for (var pointMove : pointMoves.entrySet()) {
            pointMove.getKey().point = pointMove.getValue().add(delta);
        }

        for (var openingMove : openingMoves.entrySet()) {
            // Openings move only while a block is selected; an opening with no recorded wall is
            // skipped.
            if (editor.selected != null) {
                var opening = openingMove.getKey();
                var wall = openingWalls.get(opening);
                if (wall == null) continue;

                Point2 wallEnd = wall.end.getPoint();
                Point2 wallStart = wall.getStartVector();
                Point2 wallDir = wallEnd.subtract(wallStart);

                // Map moved opening position to wall-local parameter
                Point2 projection = wallDir.scale(openingMove.getValue()).add(wallStart).add(delta).subtract(wallStart);
                Point2 toProjBase = wallEnd.subtract(wallStart);
                Point2 wallProjPoint = toProjBase.scale(projection.dot(toProjBase) / toProjBase.dot(toProjBase));

                double newParam = Math.min(Math.sqrt(wallProjPoint.lengthSquared()) / wall.getLength(), 1.0);
                if (wallProjPoint.dot(wallDir) < 0) newParam = 0;

                opening.position = newParam;
            }
        }
    }

    @Override
    public final void keyDown(KeyEvent e) {
        // Keys go only to the length input, which collects the digits for an exact move.
        lengthInput.keyPressed(e);
    }

    @Override
    public final void paint(GC gc) {
        // Draws a 5x5 marker centred on the snapped cursor after converting it from plan to screen
        // coordinates.
        if (cursor != null) {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(editor.toScreenX(cursor.coords[0]) - 2, editor.toScreenY(cursor.coords[1]) - 2, 5, 5);
        }
        lengthInput.paint(gc);
        snapper.paint(gc);
    }
}
