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

        lengthInput.attach((BiConsumer<Double, Point2>) (distance, faceScreenPos) -> {
            updateHandles(PlanLengthInput.extendAlong(facePos, faceScreenPos, distance).subtract(facePos));
            featureMoves.clear();
            handleMoves.clear();
            reset();
        });
    }

    private final ModelCanvas editor;
    private final PlanSnapper snapper;
    private final PlanLengthInput lengthInput;

    private Point2 facePos, startScreenPos, endScreenPos;

    // 메시 단위 이동 변환: 포인트 -> 이동 전 위치
    private Map<PlanPoint, Point2> featureMoves = new HashMap<>();
    // 개구부 슬라이드 변환: 개구부 -> 이동 전 평면 위치
    private Map<Opening, Double> handleMoves = new HashMap<>();
    private Map<Opening, WallSegment> handleIds = new HashMap<>();

    @Override
    public final void reset() {
        facePos = null;
        endScreenPos = null;
        editor.canvas.redraw();
        editor.setStatus("");
        snapper.clear();
        lengthInput.reset();

        for (var featureMove : featureMoves.entrySet()) {
            featureMove.getKey().point = featureMove.getValue();
        }
        featureMoves.clear();

        for (var handleMove : handleMoves.entrySet()) {
            handleMove.getKey().position = handleMove.getValue();
        }
        handleMoves.clear();

        handleIds.clear();
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        if (e.button != 1) return;

        if (facePos == null) {
            // 선택 대상 부품에서 병합 대상이 될 수 있는 내부 벽을 먼저 병합
            if (editor.selected != null) {
                var space = editor.selected;
                space.mergeSpaces();
            }

            facePos = snapper.computeSnap(new Point2(e.x, e.y), null);

            List<PlanPoint> selectedFeatures = new ArrayList<>();
            List<Opening> selectedHandles = new ArrayList<>();

            for (var component : editor.copySelection()) {
                if (component instanceof WallSegment segment) {
                    selectedFeatures.add(segment.getStart());
                    selectedFeatures.add(segment.end);
                } else if (component instanceof Edge2 segment) {
                    selectedFeatures.add(segment.start);
                    selectedFeatures.add(segment.end);
                } else if (component instanceof Opening opening) {
                    selectedHandles.add(opening);
                }
            }

            // 선택된 피처가 없으면 근처 스냅 대상에 따라 기본 선택 구성
            if (selectedFeatures.isEmpty() && selectedHandles.isEmpty()) {
                List<Point2> snapFeatures;

                if (snapper.snapSegment != null)
                    snapFeatures = List.of(new Point2(snapper.snapSegment.start), new Point2(snapper.snapSegment.end));
                else if (snapper.snapPoint != null)
                    snapFeatures = List.of(snapper.snapPoint);
                else
                    snapFeatures = List.of();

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

                selectedFeatures.addAll(CollectionOps.filter(
                        getSpaceMeshFeatures.apply(editor.selected),
                        item -> {
                            Point2 itemPos = item.getPoint();

                            return CollectionOps.anyMatch(snapFeatures, p -> Math.sqrt(p.subtract(itemPos).lengthSquared()) < 0.0001);
                        }));
            }

            if (selectedFeatures.isEmpty()) {
                // 포인트가 선택되지 않았으면 핸들 이동
                selectedHandles.forEach(f -> handleMoves.put(f, f.position));
            } else
                selectedFeatures.forEach(f -> featureMoves.put(f, f.getPoint()));

            handleIds.clear();
            if (editor.selected != null) {
                var walls = CollectionOps.concat(editor.selected.interiorWalls, editor.selected.exteriorWalls);

                for (var w : walls) {
                    w.openings.forEach(h -> handleIds.put(h, w));
                }
            }
        } else if (endScreenPos != null) {
            // 공간 분할
            if (editor.selected != null)
                MemberSplitter.splitAll(editor.selected);

            featureMoves.clear();
            handleMoves.clear();
            handleIds.clear();
            reset();
            reset();
        }
        editor.modelEvents.notifyChanged(); // Trigger model change notification
        editor.canvas.redraw();
    }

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

            if (component instanceof Edge2 segment) {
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
        facePos = snapper.computeSnap(new Point2(centerScreenX, centerScreenY), null);
        moveTargets.forEach(f -> featureMoves.put(f, f.getPoint()));
    }

    @Override
    public final void mouseUp(MouseEvent e) {
        editor.modelEvents.notifyChanged();
    }

    @Override
    public final void mouseMove(MouseEvent e) {
        // Update snapper to exclude features currently being moved
        snapper.setExcluded(featureMoves.keySet());

        startScreenPos = snapper.computeSnap(new Point2(e.x, e.y), facePos);

        if (facePos != null) {
            endScreenPos = startScreenPos;
            endScreenPos = lengthInput.transformRect(endScreenPos);
            updateHandles(endScreenPos.subtract(facePos));

            double diagonalDistance = Math.sqrt(endScreenPos.subtract(facePos).lengthSquared());
            editor.setStatus(String.format("(%.3f, %.3f) %.3f%s", startScreenPos.coords[0], startScreenPos.coords[1], diagonalDistance, editor.model.getUnit()));
        } else {
            editor.setStatus(String.format("(%.3f, %.3f)", startScreenPos.coords[0], startScreenPos.coords[1]));
        }

        editor.canvas.redraw();
    }

    private void updateHandles(Point2 delta) {
        // Apply deltas to features and handles
        for (var featureMove : featureMoves.entrySet()) {
            featureMove.getKey().point = featureMove.getValue().add(delta);
        }

        for (var fixedHandle : handleMoves.entrySet()) {
            if (editor.selected != null) {
                var opening = fixedHandle.getKey();
                var wall = handleIds.get(opening);
                if (wall == null) continue;

                Point2 wallEnd = wall.end.getPoint();
                Point2 wallStart = wall.getStartVector();
                Point2 wallDir = wallEnd.subtract(wallStart);

                // Map moved opening position to wall-local parameter
                Point2 projection = wallDir.scale(fixedHandle.getValue()).add(wallStart).add(delta).subtract(wallStart);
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
        lengthInput.keyPressed(e);
    }

    @Override
    public final void paint(GC gc) {
        if (startScreenPos != null) {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(editor.toScreenX(startScreenPos.coords[0]) - 2, editor.toScreenY(startScreenPos.coords[1]) - 2, 5, 5);
        }
        lengthInput.paint(gc);
        snapper.paint(gc);
    }
}
