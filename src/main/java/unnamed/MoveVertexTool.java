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
	private Vec32 firstPoint;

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
				final Vec32 end = point.point();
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

				moveVertex(firstPoint, hit.point());

				this.reset();
			}
		}
	}

	private void moveVertex(final Vec32 startPoint, final Vec32 endPoint) {
		for (final Component cmpt : editor.model.elements) {
			cmpt.cutAlong(startPoint, endPoint);
		}
	}

	private void previewMove(final Vec32 from, final Vec32 to) {
		final List<Polygon2> transformed = new ArrayList<>();

		for (final Polygon2 s : document.shapes) {
			final List<Polygon2> temp = new ArrayList<>();
			boolean touched = false;
			for (final List<Vec32> points : s.loops) {
				final List<Vec32> newPoints = new ArrayList<>();
				for (final Vec32 p : points) {
					final Vec32 newPoint = p.isNear(from) ? to : p;
					if (newPoint == to)
						touched = true;
					newPoints.add(newPoint);
				}
				final Polygon2 s2 = new Polygon2(s);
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
		final Iterator<SceneHit> hits = viewport.pickAll(e.x, e.y, firstPoint).iterator();
		if (!hits.hasNext()) {
			hoverPoint = null;
			return null;
		}

		final SceneHit hit = hits.next();
		final Vec32 point = hit.point();
		final Double depth = hit.entry == null ? null : Double.valueOf(hit.distance());
		final Hit snapped = this.snapper.snap(point.toHit(), firstPoint, depth);

		hoverPoint = viewport.toScreen(new Vec32(snapped));

		return snapped;
	}

	private Vec32 hoverPoint;

	@Override
	public final void draw(final GL3 gl, final ShaderProgram ctx) {
		this.snapper.drawGuides(gl, ctx);
	}

	@Override
	public final void drawOverlay(final GL3 gl, final ShaderProgram ctx) {
		if (hoverPoint != null) {
			final List<Vec32> loop = List.of(new Vec32(hoverPoint.x() - 3, hoverPoint.y() - 3, 0),
					new Vec32(hoverPoint.x() - 3, hoverPoint.y() + 3, 0),
					new Vec32(hoverPoint.x() + 3, hoverPoint.y() + 3, 0),
					new Vec32(hoverPoint.x() + 3, hoverPoint.y() - 3, 0));

			ctx.drawQuads(gl, loop, new Color2(0, 0, 0, 1));
		}

		this.snapper.drawSnapPoints(gl, ctx);
	}
}
