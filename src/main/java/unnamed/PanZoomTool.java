/*
 * Pans by shifting the editor's offsets and zooms by changing its scale, and redraws the canvas
 * after each change. A middle-button mouseDown sets panning and records the cursor, mouseDrag
 * applies the movement made since that record, and mouseUp or reset clears the flag.
 */
package unnamed;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;

// The idle tool, active alongside every other: middle-drag pans, the wheel zooms about the cursor
public final class PanZoomTool implements Tool {
    public PanZoomTool(ModelCanvas editor) {
        this.editor = editor;
    }

    private final ModelCanvas editor;
    private boolean panning;
    private int lastX, lastY;

    @Override
    public final void reset() {
        panning = false;
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        if (e.button != 2) return;

        panning = true;
        lastX = e.x;
        lastY = e.y;
    }

    @Override
    public final void mouseDrag(MouseEvent e) {
        // Adds the movement since the last event: going from x 100 to 104 moves offsetX by 4, then
        // lastX becomes 104.
        if (!panning) return;

        editor.offsetX += e.x - lastX;
        editor.offsetY += e.y - lastY;
        lastX = e.x;
        lastY = e.y;
        editor.canvas.redraw();
    }

    @Override
    public final void mouseUp(MouseEvent e) {
        if (e.button == 2) panning = false;
    }

    @Override
    public final void mouseScrolled(MouseEvent e) {
        double mx = editor.toModelX(e.x), my = editor.toModelY(e.y);
        Rectangle area = editor.canvas.getClientArea();

        // Keep the model point under the cursor in place
        editor.scale *= Math.pow(1.1, e.count);
        // Scale grows by 1.1 per wheel step, so a count of 2 gives 1.21; the offsets then solve
        // e.x = width/2 + offsetX + mx*scale, with the sign reversed for y.
        editor.offsetX = (int) Math.round(e.x - area.width / 2 - mx * editor.scale);
        editor.offsetY = (int) Math.round(e.y - area.height / 2 + my * editor.scale);
        editor.canvas.redraw();
    }
}
