/*
 * Lets the user shift one face loop. The first left click picks a Shape and a snapped start point,
 * mouse moves preview the shifted geometry, and a second click or a typed distance applies the
 * offset to every model component. Before the first click, hovering only highlights the shape
 * under the cursor. The first click sets firstPoint and selectedLoop together, and reset clears
 * them together. pickPoint also updates hoverPoint, which drawOverlay then marks on screen.
 */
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
	private Vector3 firstPoint;
	private Shape selectedLoop;

	public MoveFaceTool(final ModelEditor editor) {
		this.editor = editor;
		viewport = editor.view;
		document = editor.view.selection;

		snapper = new SnapSolver(viewport, document);
		dimensioner = new DimensionInput(viewport);
		dimensioner.allowNegative = true;
		// Runs when a distance is typed. It uses the loop and start point stored by the first
		// click, applies the move and resets, just as a second click would.
		dimensioner.setOnInput((distance, point) -> {
			moveLoop(selectedLoop, firstPoint, DimensionInput.interpolate(firstPoint, point, distance));
			reset();
		});
	}

	@Override
	public final void mouseMove(final MouseEvent e) {
		Hit point = pickPoint(e);

		final BuildingModel building = editor.model;

		// With no start point yet, only selection feedback happens: the shape under the cursor
		// replaces the current selection unless it is already selected.
		if (firstPoint == null) {
			final SceneHit faceHit = viewport.pickFirst(e.x, e.y);
			if (faceHit != null && faceHit.entry instanceof Shape) {
				final Shape pickedShape = (Shape) faceHit.entry;

				if (!pickedShape.isSelected()) {
					document.clearSelection();
					pickedShape.selected = true;
				}
			}
		} else if (point != null) {
			// The length shown is measured to the snapped point before the dimension constraint is
			// applied on the next line.
			final double length = Math.sqrt(new Vector3(point).minus(firstPoint).lengthSquared());
			editor.setStatus(String.format("%.3f%s", length, building.unitSuffix()));
			point = dimensioner.constrain(new Vector3(point)).toHit();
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
				// Both a snapped point and a Shape under the cursor are needed, so clicking empty
				// space or an entry that is not a shape leaves the tool waiting.
				if (faceHit == null || !(faceHit.entry instanceof Shape))
					return;

				final Shape finalLoop = (Shape) faceHit.entry;
				firstPoint = hit.point();
				selectedLoop = finalLoop;
			} else if (selectedLoop != null) {
				moveLoop(selectedLoop, firstPoint, hit.point());
				this.reset();
			}
		}
	}

	private void moveLoop(final Shape selectedLoop, final Vector3 firstPoint, final Vector3 endPoint) {
		// Every component gets the same offset, end minus start, along with the loop's points. For
		// example, a start of (0,0,0) and an end of (0,0,2) pass (0,0,2) to each moveBy.
		for (final Component cmpt : editor.model.elements)
			cmpt.moveBy(selectedLoop.getPoints(), endPoint.minus(firstPoint));
	}

	private void previewMove(final Vector3 firstPoint, final Vector3 endPoint) {
		final List<Shape> transformed = new ArrayList<>();

		final List<Vector3> cl = selectedLoop.getPoints();

		final Vector3 diff = endPoint.minus(firstPoint);

		for (final Shape s : document.shapes) {
			// A shape joins the preview if any of its points lies near any point of the picked
			// loop.
			final boolean matches = s.getPoints().stream().anyMatch(p -> cl.stream().anyMatch(p::isNear));
			if (matches) {
				final List<Shape> temp = new ArrayList<>();

				// Each loop of an affected shape becomes its own copy of the shape, and only the
				// points near the picked loop are shifted by diff, so shared edges move while
				// other corners stay put.
				for (final List<Vector3> points : s.loops) {
					final List<Vector3> newPoints = new ArrayList<>();
					for (final Vector3 p : points) {
						final boolean same = cl.stream().anyMatch(p::isNear);
						if (same)
							newPoints.add(p.plus(diff));
						else
							newPoints.add(p);
					}
					final Shape s2 = new Shape(s);
					s2.selected = matches;
					s2.setPoints(newPoints);
					temp.add(s2);
				}
				transformed.addAll(temp);
			} else {
				transformed.add(s);
			}
		}

		// The rebuilt list replaces the document's shapes, and unaffected shapes are carried over
		// as the same objects.
		document.setShapes(transformed);
	}

	private Hit pickPoint(final MouseEvent e) {
		final Iterator<SceneHit> hits = viewport.pickAll(e.x, e.y, firstPoint).iterator();
		if (!hits.hasNext()) {
			hoverPoint = null;
			return null;
		}

		final SceneHit hit = hits.next();
		final Vector3 point = hit.point();
		final Double depth = hit.entry == null ? null : Double.valueOf(hit.distance());
		final Hit snapped = this.snapper.snapOnShape(point.toHit(), firstPoint, depth, selectedLoop, firstPoint);

		hoverPoint = viewport.toScreen(new Vector3(snapped));

		return snapped;
	}

	private Vector3 hoverPoint;

	@Override
	public final void draw(final GL3 gl, final ShaderProgram ctx) {
		snapper.drawGuides(gl, ctx);
	}

	@Override
	public final void drawOverlay(final GL3 gl, final ShaderProgram ctx) {
		if (hoverPoint != null) {
			// A square six units wide, centred on the last picked point in screen space, marks
			// where the cursor snapped.
			final List<Vector3> loop = List.of(new Vector3(hoverPoint.x() - 3, hoverPoint.y() - 3, 0),
					new Vector3(hoverPoint.x() - 3, hoverPoint.y() + 3, 0),
					new Vector3(hoverPoint.x() + 3, hoverPoint.y() + 3, 0),
					new Vector3(hoverPoint.x() + 3, hoverPoint.y() - 3, 0));

			ctx.drawQuads(gl, loop, new Color(0, 0, 0, 1));
		}

		this.snapper.drawSnapPoints(gl, ctx);
	}

	@Override
	public final void paint(final GC gc) {
		dimensioner.paint(gc);
	}
}
