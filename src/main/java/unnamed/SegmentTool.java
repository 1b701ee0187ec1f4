/*
 * Draws line segments. The first left click stores a snapped start point, and a second click at a
 * different spot or a typed length adds a Line to the building model. Each new Line splits the
 * existing lines. Then every polygon edge in the model is cut against it to find closed regions,
 * and regions not already present are added as Polygon3D. Adding a segment always calls reset, so
 * each segment begins with a fresh first click.
 */
package unnamed;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.glu.GLU;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public final class SegmentTool implements SceneTool {
	private final GLU glu = new GLU();
	private ModelEditor editor;
	private SceneCanvas viewport;
	private ShapeModel document;
	private SnapSolver snapper;
	private DimensionInput dimensioner;
	private Vector3 firstPoint;
	private Vector3 hoverPoint;
	private Vector3 snapPoint;

	public SegmentTool(ModelEditor editor) {
		this.editor = editor;
		viewport = editor.view;
		document = editor.view.selection;
		snapper = new SnapSolver(viewport, document);
		dimensioner = new DimensionInput(viewport);
		dimensioner.setOnInput((length, beforePoint) -> {
			addSegment(firstPoint, DimensionInput.interpolate(firstPoint, beforePoint, length));
			reset();
		});
	}

	@Override
	public final void mouseMove(final MouseEvent e) {
		// pickPoint has already rounded and snapped the point and updated the on-screen marker.
		Vector3 point = pickPoint(e);

		final BuildingModel building = editor.model;
		// The status is cleared on every move and refilled only while a start point exists.
		editor.setStatus("");

		if (firstPoint != null && point != null) {
			point = dimensioner.constrain(point);

			final double length = Math.sqrt(point.minus(firstPoint).lengthSquared());
			editor.setStatus(String.format("%.3f%s", length, building.unitSuffix()));
		}

		hoverPoint = point;
		viewport.redraw();
	}

	@Override
	public final void mouseDown(final MouseEvent e) {
		if (e.button == 1) {
			final Vector3 point = pickPoint(e);
			if (point != null) {
				if (firstPoint == null) {
					firstPoint = point;
				} else if (!point.isNear(firstPoint)) {
					addSegment(firstPoint, point);
				}
			}
		}
	}

	private void addSegment(final Vector3 startingPoint, final Vector3 endingPoint) {
		// The segment is stored relative to its location: start is the origin and end is the
		// offset. For example, drawing from (1,2,0) to (4,2,0) gives an end of (3,0,0).
		final Line segment = new Line();
		segment.location = startingPoint;
		segment.start = new Vector3(0, 0, 0);
		segment.end = endingPoint.minus(startingPoint);

		final BuildingModel building = editor.model;

		if (!isDuplicateSegment(building, segment)) {
			building.add(segment);
			splitSegments(building, segment);
		}

		// Region building runs whether or not the segment was added.
		buildRegions(building, segment);
		editor.eventHub.notifyChanged();

		reset();
	}

	private static void splitSegments(final BuildingModel building, final Line segment) {
		final List<Component> result = new ArrayList<>();
		final List<Line> segments = new ArrayList<>();
		// Lines are pulled out and replaced by the output of splitAgainstPlate, while other
		// components keep their order at the front of the new list.
		for (final Component cmpt : building.elements) {
			if (cmpt instanceof Line) {
				segments.add((Line) cmpt);
			} else {
				result.add(cmpt);
			}
		}
		result.addAll(MemberSplitter.splitAgainstPlate(segments, segment));
		building.setElements(result);
	}

	private static void buildRegions(final BuildingModel building, final Line segment) {
		final List<Line> segments = new ArrayList<>();
		for (final Component cmpt : building.elements) {
			cmpt.getPolygons().forEach(s -> {
				final List<Vector3> points = s.getPoints();
				BiConsumer<Vector3, Vector3> addSegment = (startPoint, endPoint) -> {
					final Line newSegment = new Line();
					newSegment.start = startPoint;
					newSegment.end = endPoint;
					segments.add(newSegment);
				};
				// Each polygon contributes one Line per edge, and the modulo closes the loop from
				// the last point back to the first. These Lines carry their points directly, with
				// no location.
				for (int i = 0; i < points.size(); i++)
					addSegment.accept(points.get(i), points.get((i + 1) % points.size()));
			});
		}

		final FaceCutter cutter = new FaceCutter();
		for (final List<Vector3> points : (List<List<Vector3>>) FaceCutter.cutFaces(segments, segment)) {
			final Polygon3D region = new Polygon3D();
			region.vertices = points;
			if (!isDuplicateRegion(building, region))
				building.add(region);
		}
	}

	private static boolean isDuplicateSegment(final BuildingModel building, final Line segment) {
		for (final Component cmpt : building.elements) {
			for (final Shape s : cmpt.getPolygons()) {
				final List<Vector3> points = s.getPoints();
				// j runs one ahead of i and wraps with the modulo, so the closing edge is checked
				// too, in both directions.
				for (int i = 0, j = 1; i < points.size(); i++, j++) {
					final Vector3 p0 = points.get(i);
					final Vector3 p1 = points.get(j % points.size());
					final Vector3 m0 = segment.getWorldStart();
					final Vector3 m1 = segment.getWorldEnd();
					if (m0.isNear(p0) && m1.isNear(p1))
						return true;
					if (m0.isNear(p1) && m1.isNear(p0))
						return true;
				}
			}
		}
		return false;
	}

	private static boolean isDuplicateRegion(final BuildingModel building, final Polygon3D region) {
		for (final Component cmpt : building.elements) {
			for (final Shape s : cmpt.getPolygons())
				if (sameLoop(s.getPoints(), region.vertices))
					return true;
		}
		return false;
	}

	private static boolean sameLoop(final List<Vector3> points, final List<Vector3> points2) {
		// Both loops drop duplicate and collinear points first, so a square with an extra midpoint
		// on one side still matches the plain square.
		final List<Vector3> pp1 = PolygonUtils.removeCollinearPoints(PolygonUtils.removeDuplicatePoints(points));
		final List<Vector3> pp2 = PolygonUtils.removeCollinearPoints(PolygonUtils.removeDuplicatePoints(points2));

		if (pp1.size() != pp2.size())
			return false;

		// Finds the first point of pp2 in pp1 and walks both loops forward from there. [A,B,C]
		// matches [B,C,A], but the reversed [A,C,B] does not.
		for (int i = 0; i < pp1.size(); i++) {
			if (pp1.get(i).isNear(pp2.get(0))) {
				for (int j = 1; j < pp2.size(); j++) {
					if (!pp1.get((i + j) % pp1.size()).isNear(pp2.get(j % pp2.size())))
						return false;
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public final void reset() {
		firstPoint = null;
		viewport.redraw();

		editor.setStatus("");
		this.snapper.reset();
		dimensioner.reset();
	}

	private Vector3 pickPoint(final MouseEvent e) {
		final Vector3 pointFromRay = viewport.pickPoint(e.x, e.y);
		final Double depth = viewport.depthAt(e.x, e.y);

		if (pointFromRay != null) {
			// Rounding happens before snapping. When no point is under the cursor, the marker is
			// cleared and null is returned.
			final Vector3 rPoint = SceneCanvas.roundPoint(pointFromRay);
			final Hit hit = snapper.snap(rPoint.toHit(), firstPoint, depth);

			snapPoint = viewport.toScreen(new Vector3(hit));

			return new Vector3(hit);
		}

		snapPoint = null;
		return null;
	}

	@Override
	public final void keyPressed(final KeyEvent e) {
		dimensioner.keyPressed(e);
	}

	@Override
	public final void draw(final GL3 gl, final ShaderProgram ctx) {
		snapper.drawGuides(gl, ctx);

		if (firstPoint != null && hoverPoint != null) {

			final Vector3 direction = hoverPoint.minus(firstPoint);

			final Color color;
			// Red, green and blue mark a preview parallel to the x, y or z axis; any other
			// direction is drawn black.
			if (direction.isParallelTo(new Vector3(1, 0, 0)))
				color = new Color(1, 0, 0);
			else if (direction.isParallelTo(new Vector3(0, 1, 0)))
				color = new Color(0, 1, 0);
			else if (direction.isParallelTo(new Vector3(0, 0, 1)))
				color = new Color(0, 0, 1);
			else
				color = new Color(0, 0, 0);

			ctx.drawLineStrip(gl, List.of(firstPoint, hoverPoint), color);
		}
	}

	@Override
	public final void drawOverlay(final GL3 gl, final ShaderProgram ctx) {
		if (snapPoint != null) {
			final List<Vector3> loop = List.of(new Vector3(snapPoint.x() - 3, snapPoint.y() - 3, 0),
					new Vector3(snapPoint.x() - 3, snapPoint.y() + 3, 0),
					new Vector3(snapPoint.x() + 3, snapPoint.y() + 3, 0),
					new Vector3(snapPoint.x() + 3, snapPoint.y() - 3, 0));

			ctx.drawQuads(gl, loop, new Color(0, 0, 0, 1));
		}

		this.snapper.drawSnapPoints(gl, ctx);
	}

	@Override
	public final void paint(final GC gc) {
		dimensioner.paint(gc);
	}
}
