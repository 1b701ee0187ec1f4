/*
 * Turns mouse input into camera motion. Middle drag orbits, or pans with Shift; right drag
 * rotates; the wheel zooms, or with Ctrl shifts the model's cut height. The depth under the
 * cursor, sampled on press and before each zoom, scales panning and zooming.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;

public final class OrbitTool implements SceneTool {
	private final SceneCanvas viewport;
	private final ShapeModel document;
	private final Camera camera;
	private int x, y, button;
	private double dist; /* depth under the cursor, 50 when nothing is hit */

	public OrbitTool(final ModelEditor editor) {
		this(editor.view);
	}

	public OrbitTool(final SceneCanvas view) {
		this.viewport = view;
		this.document = this.viewport.selection;
		this.camera = this.viewport.camera;
	}

	private void updatePivotDepth(final MouseEvent e) {
		final Double d = this.viewport.depthAt(e.x, e.y);

		if (d == null)
			this.dist = 50;
		else
			this.dist = d.doubleValue();
	}

	@Override
	public final void mouseDown(final MouseEvent e) {
		this.x = e.x;
		this.y = e.y;
		this.button = e.button;

		this.updatePivotDepth(e);

		// Orbiting starts around the sampled depth only for a plain middle press, but mouseUp ends
		// it for any button.
		if (this.button == 2 && (e.stateMask & SWT.SHIFT) == 0) {
			this.camera.startOrbit(this.dist);
		}

		this.viewport.redraw();
	}

	@Override
	public final void mouseUp(final MouseEvent e) {
		this.camera.endOrbit();
		this.viewport.redraw();
	}

	@Override
	public final void mouseDrag(final MouseEvent e) {
		final int dx = e.x - this.x;
		final int dy = e.y - this.y;
		if (this.button == 2) {
			if ((e.stateMask & SWT.SHIFT) > 0) {
				// Pan offsets grow with depth; for example, a 4-pixel drag at depth 20 pans by 80.
				double x = dx * this.dist;
				double y = dy * this.dist;
				this.camera.pan(x, y);
			} else {
				this.camera.rotate(dx, dy);
			}
		} else if (this.button == 3) {
			this.camera.rotate(dx, dy);
		}
		this.viewport.redraw();
		this.x = e.x;
		this.y = e.y;
	}

	@Override
	public final void mouseScrolled(final MouseEvent e) {
		if ((e.stateMask & SWT.CTRL) > 0) {
			final double f = e.count < 0 ? -0.7d : 0.7d;
			this.document.cutHeight += f;
			this.document.cutEnabled = true;
		} else {
			this.updatePivotDepth(e);
			// The zoom step is a tenth of the depth, with the depth floored at 5. A count of 3 at
			// depth 20 gives -3*20/10 = -6, while at depth 2 the floor gives -1.5.
			double d = -e.count * Math.max(5, this.dist) / 10d;
			this.camera.zoom(d);
		}
		this.viewport.redraw();
	}
}
