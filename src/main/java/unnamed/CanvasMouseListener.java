/*
 * Forwards SWT mouse events from a ModelCanvas to each of its tools, tracking whether a button is
 * held between press and release so that moves made meanwhile also reach the tools as drags.
 */
package unnamed;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;

final class CanvasMouseListener implements MouseListener, MouseMoveListener, MouseWheelListener {
  private ModelCanvas owner;
  private boolean dragging;
  private int lastX;
  private int lastY;

  CanvasMouseListener(ModelCanvas owner) {
    this.owner = owner;
    this.dragging = false;
  }

  public final void mouseMove(MouseEvent e) {
    // While dragging, each tool gets mouseDrag before mouseMove, so one event reaches a tool twice
    // in that order.
    if (dragging) {
      owner.tools.forEach(t -> t.mouseDrag(e));
      lastX = e.x;
      lastY = e.y;
    }
    owner.tools.forEach(t -> t.mouseMove(e));
  }

  public final void mouseScrolled(MouseEvent e) {
    owner.tools.forEach(t -> t.mouseScrolled(e));
  }

  public final void mouseDoubleClick(MouseEvent e) {
    owner.tools.forEach(t -> {

    });
  }

  public final void mouseDown(MouseEvent e) {
    dragging = true;
    owner.tools.forEach(t -> t.mouseDown(e));
    // Press gives the canvas keyboard focus after the tools have handled it.
    owner.canvas.setFocus();
  }

  public final void mouseUp(MouseEvent e) {
    dragging = false;
    owner.tools.forEach(t -> t.mouseUp(e));
  }
}
