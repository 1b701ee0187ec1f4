/*
 * Mouse moves keep a picked wall and a fractional position along it, which paint shows as a red
 * marker as wide as the opening. A left click picks again and, if a wall is found, adds an Opening
 * with the tool's preset width, sill and height and notifies model listeners. reset clears the
 * pick so nothing is drawn.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

// Add Window / Add Door: a click places an opening on the nearest wall of the selected block
public final class OpeningTool implements Tool {
    // Default sizes of a new opening: width, sill height, height
    private static final double[] WINDOW_SIZE = {1.2, 0.9, 1.2}, DOOR_SIZE = {0.9, 0.0, 2.1};

    public OpeningTool(ModelCanvas editor, OpeningType type) {
        this.editor = editor;
        this.type = type;
        // Any type other than WINDOW gets the door sizes.
        size = type == OpeningType.WINDOW ? WINDOW_SIZE : DOOR_SIZE;
    }

    private final ModelCanvas editor;
    private final OpeningType type;
    private final double[] size;
    private WallSegment wall;
    private double position;

    @Override
    public final void reset() {
        wall = null;
    }

    // The wall within 10 px of the cursor and the position of the cursor along it
    private void pick(MouseEvent e) {
        wall = null;
        if (editor.selected == null) return;

        Point2 p = new Point2(editor.toModelX(e.x), editor.toModelY(e.y));
        double nearest = 10;
        for (WallSegment w : CollectionUtils.concat(editor.selected.exteriorWalls, editor.selected.interiorWalls)) {
            Point2 s = w.getStartVector(), d = w.end.getPoint().subtract(s);
            // Projects the cursor onto the wall and clamps to the segment. For a wall (0,0)–(4,0),
            // a cursor at (1,0.02) and a scale of 100, t=0.25 and the distance is 2 px, so that
            // wall is picked. A zero-length wall gives NaN, which never passes the comparison.
            double t = Math.max(0, Math.min(1, p.subtract(s).dot(d) / d.dot(d)));
            double distance = Math.sqrt(s.add(d.scale(t)).subtract(p).lengthSquared()) * editor.scale;
            if (distance < nearest) {
                nearest = distance;
                wall = w;
                position = t;
            }
        }
    }

    @Override
    public final void mouseMove(MouseEvent e) {
        pick(e);
        editor.canvas.redraw();
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        // Only the primary button places an opening.
        if (e.button != 1) return;

        pick(e);
        if (wall == null) return;

        wall.openings.add(new Opening(position, size[0], size[1], size[2], type));
        editor.modelEvents.notifyChanged();
        editor.canvas.redraw();
    }

    @Override
    public final void paint(GC gc) {
        if (wall == null) return;

        Point2 s = wall.getStartVector(), d = wall.end.getPoint().subtract(s);
        // Centred at the position with half the opening width on each side, in model units, so
        // near a wall end the marker can reach past the wall.
        Point2 centre = s.add(d.scale(position)), half = d.normalize().scale(size[0] / 2);
        Point2 a = centre.subtract(half), b = centre.add(half);
        gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        gc.setLineWidth(4);
        gc.drawLine(editor.toScreenX(a.coords[0]), editor.toScreenY(a.coords[1]), editor.toScreenX(b.coords[0]), editor.toScreenY(b.coords[1]));
        // Restores the default width so later drawing with this GC is not thick.
        gc.setLineWidth(1);
    }
}
