package unnamed;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public final class MoveFaceTool implements SceneTool {
	private final ModelEditor editor;
	private final SceneCanvas viewport;
	private final ShapeModel document;
	private final SnapSolver snapper;
	private final DimensionInput dimensioner;
	private Vec32 firstPoint;
	private Polygon2 selectedLoop;

	public MoveFaceTool(final ModelEditor editor) {
		this.editor = editor;
		viewport = editor.view;
		document = editor.view.selection;

		snapper = new SnapSolver(viewport, document);
		dimensioner = new DimensionInput(viewport);
		dimensioner.allowNegative = true;
		dimensioner.setOnInput((distance, point) -> {
			moveLoop(selectedLoop, firstPoint, DimensionInput.interpolate(firstPoint, point, distance));
			reset();
		});
	}

	@Override
	public final void mouseMove(final MouseEvent e) {
		Hit point = pickPoint(e);

		final BuildingModel building = editor.model;

		if (firstPoint == null) {
			final SceneHit faceHit = viewport.pickFirst(e.x, e.y);
			if (faceHit != null && faceHit.entry instanceof Polygon2) {
				final Polygon2 pickedShape = (Polygon2) faceHit.entry;

				if (!pickedShape.isSelected()) {
					document.clearSelection();
					pickedShape.selected = true;
				}
			}
		} else if (point != null) {
			final double length = Math.sqrt(new Vec32(point).minus(firstPoint).lengthSquared());
			editor.setStatus(String.format("%.3f%s", length, building.unitSuffix()));
			point = dimensioner.constrain(new Vec32(point)).toHit();
		}

		if (point != null) {
			if (firstPoint != null) {
				editor.refreshSelection();
				previewMove(firstPoint, point.point());
			}
			viewport.redraw();
		}
	}

	@Override
	public final void reset() {
		editor.recordState();
		editor.setStatus("");
		this.snapper.reset();
		dimensioner.reset();
		this.firstPoint = null;
		this.selectedLoop = null;
	}

	@Override
	public final void keyPressed(final KeyEvent e) {
		dimensioner.keyPressed(e);
	}

	@Override
	public final void mouseDown(final MouseEvent e) {
		if (e.button == 1) {
			final Hit hit = pickPoint(e);
			if (hit == null)
				return;

			if (firstPoint == null) {

				final SceneHit faceHit = viewport.pickFirst(e.x, e.y);
				if (faceHit == null || !(faceHit.entry instanceof Polygon2))
					return;

				final Polygon2 finalLoop = (Polygon2) faceHit.entry;
				firstPoint = hit.point();
				selectedLoop = finalLoop;
			} else if (selectedLoop != null) {
				moveLoop(selectedLoop, firstPoint, hit.point());
				this.reset();
			}
		}
	}

	private void moveLoop(final Polygon2 selectedLoop, final Vec32 firstPoint, final Vec32 endPoint) {
		for (final Component cmpt : editor.model.elements)
			cmpt.moveBy(selectedLoop.getPoints(), endPoint.minus(firstPoint));
	}

	private void previewMove(final Vec32 firstPoint, final Vec32 endPoint) {
		final List<Polygon2> transformed = new ArrayList<>();

		final List<Vec32> cl = selectedLoop.getPoints();

		final Vec32 diff = endPoint.minus(firstPoint);

		for (final Polygon2 s : document.shapes) {
			final boolean matches = s.getPoints().stream().anyMatch(p -> cl.stream().anyMatch(p::isNear));
			if (matches) {
				final List<Polygon2> temp = new ArrayList<>();

				for (final List<Vec32> points : s.loops) {
					final List<Vec32> newPoints = new ArrayList<>();
					for (final Vec32 p : points) {
						final boolean same = cl.stream().anyMatch(p::isNear);
						if (same)
							newPoints.add(p.plus(diff));
						else
							newPoints.add(p);
					}
					final Polygon2 s2 = new Polygon2(s);
					s2.selected = matches;
					s2.setPoints(newPoints);
					temp.add(s2);
				}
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
		final Hit snapped = this.snapper.snapOnShape(point.toHit(), firstPoint, depth, selectedLoop, firstPoint);

		hoverPoint = viewport.toScreen(new Vec32(snapped));

		return snapped;
	}

	private Vec32 hoverPoint;

	@Override
	public final void draw(final GL3 gl, final ShaderProgram ctx) {
		snapper.drawGuides(gl, ctx);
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

	@Override
	public final void paint(final GC gc) {
		dimensioner.paint(gc);
	}
}
