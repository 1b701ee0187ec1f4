/*
 * Callbacks for an interactive scene tool: mouse, double-click, scroll and key input, a reset, and
 * drawing hooks for the GL scene, an overlay and SWT painting. Every method has an empty default,
 * so a tool overrides only the ones it handles.
 */
package unnamed;

import com.jogamp.opengl.GL3;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public interface SceneTool {
	default void mouseDown(final MouseEvent event) {
	}

	default void mouseUp(final MouseEvent event) {
	}

	default void doubleClick() {
	}

	default void mouseMove(final MouseEvent event) {
	}

	default void mouseDrag(final MouseEvent event) {
	}

	default void mouseScrolled(final MouseEvent event) {
	}

	default void keyPressed(final KeyEvent event) {
	}

	default void reset() {
	}

	default void draw(final GL3 gl, final ShaderProgram shader) {
	}

	default void drawOverlay(final GL3 gl, final ShaderProgram shader) {
	}

	default void paint(final GC gc) {
	}
}
