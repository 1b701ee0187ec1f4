/*
 * Drags a single vertex. The first left click stores a snapped start point, and mouse moves
 * preview every shape whose vertices lie near it, with those vertices relocated to the cursor. The
 * second click hands the start and end points to each model component's cutAlong and then resets.
 * No typed distance or key handling is wired here.
 */
package unnamed;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;

public final class MoveVertexTool implements SceneTool {
	private final ModelEditor editor;
	private final SceneCanvas viewport;
	private final ShapeModel document;
	private final SnapSolver snapper;
	private Vector3 firstPoint;

	public MoveVertexTool(final ModelEditor editor) {
		this.editor = editor;
		viewport = editor.view;
		document = editor.view.selection;

		snapper = new SnapSolver(viewport, document);
	}

	@Override
	public final void mouseMove(final MouseEvent e) {
		Hit point = pickPoint(e);

		if (point != null) {
			if (this.firstPoint != null) {
				final Vector3 end = point.point();
				editor.refreshSelection();
				previewMove(firstPoint, end);
			}

			viewport.redraw();
		}
	}

	@Override
	public final void reset() {
		editor.recordState();
		editor.setStatus("");
		this.snapper.reset();
		this.firstPoint = null;
	}

	@Override
	public final void mouseDown(final MouseEvent e) {
		if (e.button == 1) {
			final Hit hit = pickPoint(e);
			if (hit == null)
				return;

			if (firstPoint == null) {
				firstPoint = hit.point();
			} else {

				// The second click applies the change, and reset records editor state, which ends
				// the drag.
				moveVertex(firstPoint, hit.point());

				this.reset();
			}
		}
	}

	private void moveVertex(final Vector3 startPoint, final Vector3 endPoint) {
		for (final Component cmpt : editor.model.elements) {
			cmpt.cutAlong(startPoint, endPoint);
		}
	}

	private void previewMove(final Vector3 from, final Vector3 to) {
		final List<Shape> transformed = new ArrayList<>();

		for (final Shape s : document.shapes) {
			final List<Shape> temp = new ArrayList<>();
			boolean touched = false;
			for (final List<Vector3> points : s.loops) {
				final List<Vector3> newPoints = new ArrayList<>();
				for (final Vector3 p : points) {
					// Points near the start are replaced by the very object to, which is why the
					// identity check below can tell whether this shape changed.
					final Vector3 newPoint = p.isNear(from) ? to : p;
					if (newPoint == to)
						touched = true;
					newPoints.add(newPoint);
				}
				// Each loop becomes a separate copy of the shape. The copies replace the original
				// only when some point moved; otherwise the original object is kept.
				final Shape s2 = new Shape(s);
				s2.setPoints(newPoints);
				temp.add(s2);
			}
			if (touched) {
				transformed.addAll(temp);
			} else {
				transformed.add(s);
			}
		}

		document.setShapes(transformed);
	}

	private Hit pickPoint(final MouseEvent e) {
		// Only the first hit returned by pickAll is used; if there is none, the hover marker is
		// cleared.
		final Iterator<SceneHit> hits = viewport.pickAll(e.x, e.y, firstPoint).iterator();
		if (!hits.hasNext()) {
			hoverPoint = null;
			return null;
		}

		final SceneHit hit = hits.next();
		final Vector3 point = hit.point();
		final Double depth = hit.entry == null ? null : Double.valueOf(hit.distance());
		final Hit snapped = this.snapper.snap(point.toHit(), firstPoint, depth);

		hoverPoint = viewport.toScreen(new Vector3(snapped));

		return snapped;
	}

	private Vector3 hoverPoint;

	@Override
	public final void draw(final GL3 gl, final ShaderProgram ctx) {
		this.snapper.drawGuides(gl, ctx);
	}

	@Override
	public final void drawOverlay(final GL3 gl, final ShaderProgram ctx) {
		if (hoverPoint != null) {
			// Marks the snapped cursor with a six-unit square in screen coordinates.
			final List<Vector3> loop = List.of(new Vector3(hoverPoint.x() - 3, hoverPoint.y() - 3, 0),
					new Vector3(hoverPoint.x() - 3, hoverPoint.y() + 3, 0),
					new Vector3(hoverPoint.x() + 3, hoverPoint.y() + 3, 0),
					new Vector3(hoverPoint.x() + 3, hoverPoint.y() - 3, 0));

			ctx.drawQuads(gl, loop, new Color(0, 0, 0, 1));
		}

		this.snapper.drawSnapPoints(gl, ctx);
	}
}
