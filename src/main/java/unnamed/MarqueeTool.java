/*
 * Lets the left mouse button pick plan elements of `editor.selected`, either by clicking or by
 * dragging a rectangle, and passes the result to the editor's selection. A press records
 * `dragStart`, moves record `dragEnd`, and the release decides the case: no `dragEnd` means a
 * click, which is tested in screen pixels with a 10-pixel tolerance against walls, then their
 * openings, then measure lines. A rectangle takes walls and measure lines whose two endpoints both
 * lie inside, and openings with either edge inside. Holding Ctrl at release toggles the found
 * items instead of replacing the selection. `paint` draws the rubber band while both drag points
 * exist.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public final class MarqueeTool implements Tool {
    public MarqueeTool(ModelCanvas editor) {
        this.editor = editor;
        snapper = new PlanSnapper(editor);
    }

    private final ModelCanvas editor;
    private final PlanSnapper snapper;
    /**
     * `dragStart` is non-null from a left press until the left release. `dragEnd` stays null until
     * the mouse moves after that press, so a null `dragEnd` at release marks a plain click.
     */
    private Point2 dragStart, dragEnd;

    @Override
    public final void mouseDown(MouseEvent e) {
        // Other buttons leave the drag state untouched, so they neither start nor cancel a
        // selection.
        if (e.button != 1) return;

        dragStart = new Point2(e.x, e.y);
        // Clearing the previous end point makes a release with no movement in between count as a
        // click, not as a stale rectangle.
        dragEnd = null;

        editor.canvas.redraw();
    }

    @Override
    public final void mouseMove(MouseEvent e) {
        // Moves without a pending press are ignored, so hovering never produces a rectangle.
        if (dragStart != null) {
            dragEnd = new Point2(e.x, e.y);
            editor.canvas.redraw();
        }
    }

    @Override
    public final void mouseUp(MouseEvent e) {
        boolean additive = false;

        // Ctrl is read at release time, not at press time, so it can be pressed or released during
        // the drag.
        if ((e.stateMask & SWT.CTRL) > 0) {
            additive = true;
        }

        // Only the left-button release finishes a selection; other releases keep any drag in
        // progress.
        if (e.button == 1) {
            if (dragStart != null) {
                if (dragEnd == null) {
                    Point2 clickPos = dragStart;

                    Set<Object> found = null;

                    if (editor.selected != null) {
                        // Each wall's endpoints are converted to screen pixels before the test.
                        // The loop stops at the first wall within 10 pixels, not at the closest
                        // one, so overlapping walls resolve by list order.
                        for (var component : CollectionUtil.concat(editor.selected.interiorWalls, editor.selected.exteriorWalls)) {
                            if (isNearSegment(
                                    new Vector3(editor.toScreenX(component.getStartVector().coords[0]), editor.toScreenY(component.getStartVector().coords[1]), 0),
                                    new Vector3(editor.toScreenX(component.end.getPoint().coords[0]), editor.toScreenY(component.end.getPoint().coords[1]), 0),
                                    clickPos
                            )) {
                                // The wall is the provisional hit; a hit on one of its openings
                                // below replaces it.
                                found = Set.of(component);

                                // 가까운 벽의 개구부가 클릭되었으면 개구부를 선택
                                for (var opening : component.openings) {
                                    // The opening spans half its width on each side of the point
                                    // at fraction `position` along the wall, with the width scaled
                                    // to pixels by `editor.scale`. Example: wall from x=0 to x=200
                                    // px, position 0.5, width 1, scale 40 gives a centre at 100
                                    // and a span of 80..120.
                                    Vector3 start = new Vector3(editor.toScreenX(component.getStartVector().coords[0]), editor.toScreenY(component.getStartVector().coords[1]), 0);
                                    Vector3 end = new Vector3(editor.toScreenX(component.end.getPoint().coords[0]), editor.toScreenY(component.end.getPoint().coords[1]), 0);
                                    Vector3 axis = new Vector3(end.subtract(start));
                                    Vector3 aV = new Vector3(clickPos);

                                    Vector3 split = start.add(axis.scale(opening.position));
                                    Vector3 l = split.subtract(axis.normalize().scale(opening.width / 2 * editor.scale));
                                    Vector3 r = split.add(axis.normalize().scale(opening.width / 2 * editor.scale));
                                    Segment segment = new Segment(l, r);

                                    // The click is projected onto the wall line. It hits the
                                    // opening only if that projection falls inside the opening's
                                    // span and the click is less than 10 px from the wall line.
                                    Vector3 projected = aV.subtract(start).projectOnto(axis).add(start);
                                    boolean selected = segment.contains(projected)
                                            && Math.sqrt(aV.subtract(projected).lengthSquared()) < 10;

                                    if (selected) {
                                        found = Set.of(opening);
                                        break;
                                    }
                                }
                                // The search ends at the first near wall whether or not one of its
                                // openings was hit.
                                break;
                            }
                        }

                        // Measure lines are tested only when no wall was hit, so walls take
                        // precedence where both are near.
                        if (found == null) {
                            for (var line : editor.selected.measureLines) {
                                if (isNearSegment(
                                        new Vector3(editor.toScreenX(line.start.getPoint().coords[0]), editor.toScreenY(line.start.getPoint().coords[1]), 0),
                                        new Vector3(editor.toScreenX(line.end.getPoint().coords[0]), editor.toScreenY(line.end.getPoint().coords[1]), 0),
                                        clickPos
                                )) {
                                    found = Set.of(line);
                                    break;
                                }
                            }
                        }
                    }

                    // A click on empty space yields an empty set. That clears the selection, or
                    // changes nothing when Ctrl is held.
                    if (found == null) found = Set.of();

                    selectionChanged(found, additive);
                } else {
                    Set<Object> found = new HashSet<>();

                    if (editor.selected != null) {
                        // A wall joins the set only if both of its screen endpoints lie inside the
                        // rectangle.
                        CollectionUtil.concat(editor.selected.interiorWalls, editor.selected.exteriorWalls).forEach(component -> {
                            boolean selected = CollectionUtil.allMatch(List.of(
                                    new Point2(editor.toScreenX(component.getStartVector().coords[0]), editor.toScreenY(component.getStartVector().coords[1])),
                                    new Point2(editor.toScreenX(component.end.getPoint().coords[0]), editor.toScreenY(component.end.getPoint().coords[1]))
                            ), this::insideSelection);

                            if (selected) found.add(component);

                            // Openings are tested whether or not their wall was enclosed, so a
                            // rectangle can pick an opening alone. The span is computed as in the
                            // click case, and one edge inside is enough.
                            component.openings.forEach(opening -> {
                                Vector3 start = new Vector3(editor.toScreenX(component.getStartVector().coords[0]), editor.toScreenY(component.getStartVector().coords[1]), 0);
                                Vector3 end = new Vector3(editor.toScreenX(component.end.getPoint().coords[0]), editor.toScreenY(component.end.getPoint().coords[1]), 0);
                                Vector3 axis = new Vector3(end.subtract(start));

                                Vector3 split = start.add(axis.scale(opening.position));
                                Vector3 l = split.subtract(axis.normalize().scale(opening.width / 2 * editor.scale));
                                Vector3 r = split.add(axis.normalize().scale(opening.width / 2 * editor.scale));

                                if (insideSelection(new Point2(l)) || insideSelection(new Point2(r))) {
                                    found.add(opening);
                                }
                            });
                        });

                        // Like walls, measure lines need both endpoints inside.
                        editor.selected.measureLines.forEach(line -> {
                            boolean selected = CollectionUtil.allMatch(List.of(
                                    new Point2(editor.toScreenX(line.start.getPoint().coords[0]), editor.toScreenY(line.start.getPoint().coords[1])),
                                    new Point2(editor.toScreenX(line.end.getPoint().coords[0]), editor.toScreenY(line.end.getPoint().coords[1]))
                            ), this::insideSelection);

                            if (selected) found.add(line);
                        });
                    }

                    selectionChanged(found, additive);
                }
            } else {
                // A left release with no recorded press sends an empty set: this clears the
                // selection without Ctrl and changes nothing with it.
                selectionChanged(Set.of(), additive);
            }

            // Both points are cleared so that later mouse moves do not draw a rectangle until the
            // next left press.
            dragStart = null;
            dragEnd = null;

            editor.canvas.redraw();
        }
    }

    /**
     * Additive mode toggles items (symmetric difference): items already selected are dropped, new
     * ones are added. Example: selection {A,B} and found {B,C} give intersection {B}; C is added
     * and B removed, leaving {A,C}. Non-additive mode replaces the selection outright.
     */
    private void selectionChanged(Set<Object> objects, boolean additive) {
        if (additive) {
            Set<Object> original = new HashSet<>(editor.copySelection());
            Set<Object> intersection = intersection(original, objects);
            original.addAll(difference(objects, intersection));
            original.removeAll(intersection);
            editor.updateSelection(original);
        } else {
            editor.updateSelection(objects);
        }
    }

    /**
     * Both set helpers work on a new `HashSet` copy of `a`, so neither input set is modified.
     */
    private static Set<Object> difference(Set<Object> a, Set<Object> b) {
        Set<Object> result = new HashSet<>(a);
        result.removeAll(b);
        return result;
    }

    private static Set<Object> intersection(Set<Object> a, Set<Object> b) {
        Set<Object> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }

    /**
     * Projects `c` onto the infinite line through `s` and `e`. If the projection lies on the
     * segment, the perpendicular distance must be under 10. Otherwise the distance to the nearer
     * endpoint must be under 10. Example: s=(0,0), e=(100,0), c=(105,3) projects to (105,0), which
     * is off the segment; the distance to e is about 5.83, so the result is true.
     */
    private static boolean isNearSegment(Vector3 s, Vector3 e, Point2 c) {
        Vector3 d = new Vector3(e.subtract(s));
        Vector3 nearest = new Vector3(c).subtract(s).projectOnto(d).add(s);

        if (new Segment(s, e).contains(nearest)) {
            if (Math.sqrt(new Vector3(c).subtract(nearest).lengthSquared()) < 10)
                return true;
        } else {
            double toStart = Math.sqrt(new Vector3(c).subtract(s).lengthSquared()), toEnd = Math.sqrt(new Vector3(c).subtract(e).lengthSquared());
            if (Math.min(toStart, toEnd) < 10) return true;
        }

        return false;
    }

    /**
     * Inclusive box test. Using min and max of the two drag points makes it work whichever way the
     * rectangle was dragged. It needs both `dragStart` and `dragEnd` non-null, which holds on the
     * rectangle path.
     */
    private boolean insideSelection(Point2 a) {
        if (a.coords[0] < Math.min(dragStart.coords[0], dragEnd.coords[0])) return false;
        if (a.coords[1] < Math.min(dragStart.coords[1], dragEnd.coords[1])) return false;
        if (a.coords[0] > Math.max(dragStart.coords[0], dragEnd.coords[0])) return false;
        if (a.coords[1] > Math.max(dragStart.coords[1], dragEnd.coords[1])) return false;
        return true;
    }

    @Override
    public final void paint(GC gc) {
        if (dragStart != null && dragEnd != null) {
            Color rulerColor = new Color(23, 108, 161);

            gc.setForeground(rulerColor);
            gc.setBackground(rulerColor);
            // Integer math gives 30 * 255 / 100 = 76, a roughly 30% translucent fill under an
            // opaque outline.
            gc.setAlpha(30 * 255 / 100);
            // Width and height are end minus start, so they are negative when dragging up or left
            // and are passed unchanged.
            gc.fillRectangle((int) dragStart.coords[0], (int) dragStart.coords[1], (int) (dragEnd.coords[0] - dragStart.coords[0]), (int) (dragEnd.coords[1] - dragStart.coords[1]));
            // Alpha is restored to opaque so the outline, and any later drawing on this `GC`, is
            // not translucent.
            gc.setAlpha(255);
            gc.drawRectangle((int) dragStart.coords[0], (int) dragStart.coords[1], (int) (dragEnd.coords[0] - dragStart.coords[0]), (int) (dragEnd.coords[1] - dragStart.coords[1]));
        }
    }
}
