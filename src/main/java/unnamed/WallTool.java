/*
 * Drives a two-step plan interaction. The first left click fixes a snapped start; the end comes
 * from either a second, distinct click or a length typed into PlanLengthInput. finish then adds
 * the wall segment to the selected block, splits its members, signals a model change and resets
 * all tool state. Mouse moves keep a snapped cursor, which typed input can override, for the
 * status text and for the rubber-band preview; the input and snapper overlays are painted after
 * it.
 */
package unnamed;

import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

// Plan "Line": two snapped clicks, or a click and a typed length, add an interior wall to the selected block
public class WallTool implements Tool {
    public WallTool(ModelCanvas editor) {
        this.editor = editor;
        snapper = new PlanSnapper(editor);
        lengthInput = new PlanLengthInput(editor);

        // The callback reads start when the length is entered, not when it is attached. The end is
        // start extended towards the given point by that length.
        lengthInput.attach((BiConsumer<Double, Point2>) (length, towards) -> finish(PlanLengthInput.extendAlong(start, towards, length)));
    }

    final ModelCanvas editor;
    private final PlanSnapper snapper;
    private final PlanLengthInput lengthInput;
    /**
     * start is null until the first click; cur is the last snapped cursor and stays null until the
     * mouse moves.
     */
    private Point2 start, cur;

    @Override
    public final void reset() {
        start = null;
        cur = null;
        snapper.clear();
        lengthInput.reset();
        editor.setStatus("");
        editor.canvas.redraw();
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        // Acts only on the left button, and only while a block is selected, since add writes into
        // the selection.
        if (e.button != 1 || editor.selected == null) return;

        // Snapping is given start so it can snap relative to it.
        Point2 point = snapper.computeSnap(new Point2(e.x, e.y), start);
        // A second click within EPS of start is ignored, so no zero-length wall is added.
        if (start == null) start = point;
        else if (!point.nearlyEquals(start)) finish(point);
    }

    private void finish(Point2 end) {
        // reset runs last because add still needs start.
        add(start, end);
        editor.modelEvents.notifyChanged();
        reset();
    }

    void add(Point2 from, Point2 to) {
        editor.selected.interiorWalls.add(new WallSegment(from, to));
        // Splitting after every addition keeps the block's members divided where the new wall
        // meets them.
        MemberSplitter.splitAll(editor.selected);
    }

    @Override
    public final void mouseMove(MouseEvent e) {
        cur = snapper.computeSnap(new Point2(e.x, e.y), start);

        if (start != null) {
            // A typed length can replace the snapped point.
            cur = lengthInput.resolvePlanPoint(cur);
            double length = Math.sqrt(cur.subtract(start).lengthSquared());
            // e.g. start (0, 0) and cursor (3, 4) show "(3.000, 4.000) 5.000" followed by the
            // model's unit.
            editor.setStatus(String.format("(%.3f, %.3f) %.3f%s", cur.coords[0], cur.coords[1], length, editor.model.getUnit()));
        } else {
            editor.setStatus(String.format("(%.3f, %.3f)", cur.coords[0], cur.coords[1]));
        }

        editor.canvas.redraw();
    }

    @Override
    public final void keyDown(KeyEvent e) {
        // Every key goes to the length input.
        lengthInput.keyPressed(e);
    }

    @Override
    public final void paint(GC gc) {
        if (cur != null) {
            gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            // The rubber-band line from start to cursor is drawn only after the first click.
            if (start != null)
                gc.drawLine(editor.toScreenX(start.coords[0]), editor.toScreenY(start.coords[1]), editor.toScreenX(cur.coords[0]), editor.toScreenY(cur.coords[1]));
            // A 5×5 marker centred on the cursor: the offset of −2 puts the cursor on its middle
            // pixel.
            gc.fillRectangle(editor.toScreenX(cur.coords[0]) - 2, editor.toScreenY(cur.coords[1]) - 2, 5, 5);
        }
        lengthInput.paint(gc);
        snapper.paint(gc);
    }
}
