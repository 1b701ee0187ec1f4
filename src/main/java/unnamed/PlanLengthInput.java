/*
 * Collects a typed numeric length from key presses and, on Enter, passes the parsed value and the
 * anchor point to each attached consumer. Redraws and plan-to-screen conversion go through the
 * editor.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public final class PlanLengthInput extends TypedInput {
    /**
     * Returns the point `newEdgeLength` units from `start` toward `towardsPoint`. Example: start
     * (0,0), towards (3,4), length 10 gives (6,8).
     */
    public static Point2 extendAlong(Point2 start, Point2 towardsPoint, double newEdgeLength) {
        Point2 unitDir = towardsPoint.subtract(start).normalize().scale(newEdgeLength);
        return start.add(unitDir);
    }

    public PlanLengthInput(ModelCanvas editor) {
        this.editor = editor;
    }

    private final ModelCanvas editor;

    @Override
    public final void update() {
        editor.canvas.redraw();
    }

    @Override
    public final Vector3 transform(Vector3 p) {
        return new Vector3(editor.toScreenX(p.x()), editor.toScreenY(p.y()), 0);
    }

    @Override
    public final void handleKey(KeyEvent e) {
        if (e.character >= '0' && e.character <= '9') {
            text += e.character;
        } else if (e.character == '.' && !text.contains(".")) {
            text += e.character;
        } else if (e.keyCode == SWT.BS && !text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
        } else if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
            try {
                double length = Double.parseDouble(text);
                attachments.forEach(a -> a.accept(length, new Point2(anchor)));
            } catch (NumberFormatException ignored) {
                // Text that does not parse, such as an empty string or a lone ".", sets `text` to
                // null instead of notifying the attachments.
                text = null;
            }
        }
    }
}
