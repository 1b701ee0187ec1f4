/*
 * Passes SWT mouse events from the canvas to every tool in its overlay list. A press sets a
 * dragging flag and a release clears it. While the flag is set, each move reaches the tools first
 * as a drag and then as a plain move. A scroll is forwarded at once and later replayed as a move.
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Display;

final class MouseBridge implements MouseListener, MouseMoveListener, MouseWheelListener {
  private boolean dragging;
  private SceneCanvas canvas;

  MouseBridge(SceneCanvas canvas) {
    this.canvas = canvas;
    this.dragging = false;
  }

  public final void mouseDoubleClick(MouseEvent event) {
    this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
      tool.doubleClick();
    });
  }

  public final void mouseDown(MouseEvent event) {
    this.dragging = true;
    this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
      tool.mouseDown(event);
    });
    // Taking focus on press lets the canvas's key listener, and so the tools, receive later key
    // presses.
    this.canvas.setFocus();
  }

  public final void mouseUp(MouseEvent event) {
    this.dragging = false;
    this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
      tool.mouseUp(event);
    });
  }

  public final void mouseMove(MouseEvent event) {
    if (this.dragging) {
      this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
        tool.mouseDrag(event);
      });
    }

    this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
      tool.mouseMove(event);
    });
  }

  public final void mouseScrolled(MouseEvent event) {
    this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
      tool.mouseScrolled(event);
    });
    // Queued with asyncExec, so tools get the move only after this scroll event has been handled.
    Display.getCurrent().asyncExec(() -> {
      this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
        tool.mouseMove(event);
      });
    });
  }
}
