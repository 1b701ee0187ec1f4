/*
 * Forwards each key press on the canvas to every overlay tool. On Escape, all tools are reset
 * first and then still receive the key.
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

final class KeyBridge extends KeyAdapter {
  private SceneCanvas canvas;

  KeyBridge(SceneCanvas canvas) {
    this.canvas = canvas;
  }

  public final void keyPressed(KeyEvent event) {
    // Escape resets every tool
    if (event.keyCode == SWT.ESC) {
      this.canvas.overlays.forEach((Consumer<SceneTool>) SceneTool::reset);
    }

    this.canvas.overlays.forEach((Consumer<SceneTool>) (tool) -> {
      tool.keyPressed(event);
    });
  }
}
