/*
 * Selection tool for the scene. A left click picks the first hit shape, a left drag selects by
 * screen rectangle, and a double click grows the selection to touching shapes. mouseDown records
 * the button and start point, mouseDrag marks a drag and its end point, and mouseUp acts on both.
 * The overlay draws the rubber band while dragging. Selection changes are reported through the
 * host's selection listeners.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;

public final class SceneSelectTool implements SceneTool {
	private final TaskRunner host;
	private final SceneCanvas canvas;
	private final ShapeModel model;
	private boolean dragging, skipNextUp;
	/**
	 * Button and press position come from mouseDown, and the end position from the latest
	 * mouseDrag, all in screen pixels.
	 */
	private int button, startX, startY, endX, endY;

	public SceneSelectTool(final ModelEditor editor) {
		this(editor.eventHub, editor.view);
	}

	public SceneSelectTool(final TaskRunner host, final SceneCanvas canvas) {
		this.host = host;
		this.canvas = canvas;
		this.model = canvas.selection;
	}

	@Override
	public final void mouseDown(final MouseEvent event) {
		this.dragging = false;
		this.button = event.button;
		this.startX = event.x;
		this.startY = event.y;
	}

	@Override
	public final void mouseDrag(final MouseEvent event) {
		this.dragging = true;
		this.endX = event.x;
		this.endY = event.y;
	}

	// Grows the selection to polygons that touch a selected one (coplanar containment or a shared edge)
	@Override
	public final void doubleClick() {
		final Set<Shape> all = this.model.shapes;
		// Each shape is indexed by its bounds grown by 0.1, so a query with a shape's exact bounds
		// also finds shapes that only touch it.
		final SpatialIndex<Shape> octree = new SpatialIndex<>();
		all.forEach(polygon -> {
			final BoundingBox box = PolygonUtils.computeBounds(polygon.getPoints());
			box.expand(0.1);
			octree.insert(box, polygon);
		});
		final Set<Shape> visited = new HashSet<>();
		// Flood fill from every selected shape; visited keeps each shape from being expanded
		// twice, while newly selected neighbours are queued.
		final List<Shape> pending = new ArrayList<>(CollectionUtils.filter(all, entry -> ((SelectableEntry) entry).isSelected()));
		while (!pending.isEmpty()) {
			final Shape current = pending.removeLast();
			if (!visited.contains(current)) {
				visited.add(current);
				for (final Shape subject : CollectionUtils.filter(octree.query(PolygonUtils.computeBounds(current.getPoints())), candidate -> {
					final List<Vector3> exterior = current.getPoints();
					final List<Vector3> interior = candidate.getPoints();
					// A candidate is a neighbour when the normals are parallel and all points of
					// one polygon lie inside the other, or when the two share an edge.
					final boolean parallel = PolygonUtils.computeNormal(exterior).isParallelTo(PolygonUtils.computeNormal(interior));
					if (parallel && (CollectionUtils.allMatch(exterior, point -> PolygonUtils.containsPoint(interior, (Vector3) point)) || CollectionUtils.allMatch(interior, point -> PolygonUtils.containsPoint(exterior, (Vector3) point)))) {
						return true;
					}
					else {
						for (int i = 0; i < exterior.size(); ++i) {
							final Vector3 start = exterior.get(i);
							final Vector3 end = exterior.get((i + 1) % exterior.size());
							for (int j = 0; j < interior.size(); ++j) {
								final Vector3 v3 = interior.get(j);
								final Vector3 v4 = interior.get((j + 1) % interior.size());
								// An edge is shared when the two endpoint distances sum to less
								// than 0.01, matching in the same or the reversed direction; for
								// example, edges 0,0,0-1,0,0 and 1,0,0-0,0,0 match by the second
								// test.
								if (Math.sqrt(start.subtract(v3).lengthSquared()) + Math.sqrt(end.subtract(v4).lengthSquared()) < 0.01) {
									return true;
								}
								if (Math.sqrt(end.subtract(v3).lengthSquared()) + Math.sqrt(start.subtract(v4).lengthSquared()) < 0.01) {
									return true;
								}
							}
						}
						return false;
					}
				})) {
					subject.selected = true;
					pending.add(subject);
				}
			}
		}
		this.canvas.redraw();
		this.host.runSelectionListeners();
		// The mouse-up that follows a double click is skipped, so the click branch does not clear
		// the grown selection.
		this.skipNextUp = true;
	}

	@Override
	public final void mouseUp(final MouseEvent event) {
		if (this.skipNextUp) {
			this.skipNextUp = false;
			return;
		}
		// A press and release without drag events is a click; with Ctrl held, picking an entry
		// that is already selected deselects it, because the pick toggles.
		if (this.button == 1 && !this.dragging) {
			// Without Ctrl the previous selection is cleared
			if ((event.stateMask & SWT.CTRL) == 0x0) {
				this.model.clearSelection();
			}
			final SceneHit hit = this.canvas.pickFirst(event.x, event.y);
			if (hit != null) {
				hit.entry.selected = !hit.entry.isSelected();
				this.host.runSelectionListeners();
			}
		}
		else if (this.button == 1 && this.dragging) {
			final int left = this.startX;
			final int top = this.startY;
			final int right = this.endX;
			final int bottom = this.endY;
			// The drag starts from a cleared selection, and each matched shape's flag is then
			// toggled.
			this.model.clearSelection();
			for (final Shape ea : this.model.enabledShapes()) {
				List<Vector3> points = ea.getPoints();
				// With the cut enabled, each polygon is clipped to the part below the plane z =
				// cutHeight before testing, keeping vertices below it and adding the points where
				// edges cross the plane.
				if (this.model.cutEnabled) {
					final double cutHeight = this.model.cutHeight;
					final Plane plane = new Plane(new Vector3(0.0, 0.0, cutHeight), new Vector3(0.0, 0.0, 1.0));
					final List<Vector3> newPoints = new ArrayList<>();
					for (int i = 0; i < points.size(); ++i) {
						final Vector3 v0 = points.get(i);
						final Vector3 v2 = points.get((i + 1) % points.size());
						if (v0.getZ() < cutHeight) {
							newPoints.add(v0);
						}
						final Vector3 result = new Segment(v0, v2).intersect(plane);
						if (result != null) {
							newPoints.add(result);
						}
						if (v2.getZ() < cutHeight) {
							newPoints.add(v2);
						}
					}
					// Each vertex below the cut is added once as an edge start and once as the
					// previous edge's end, so the duplicates are removed here.
					points = PolygonUtils.removeDuplicatePoints(newPoints);
				}
				final List<Vector3> projected = CollectionUtils.map(points, this.canvas::toScreen);
				// Screen positions are flattened to z = 0, as a lazy Guava view, so the overlap
				// test is purely 2D.
				final List<Vector3> planePoints = Lists.transform(projected, v -> new Vector3(v.getX(), v.getY(), 0.0));
				// Rectangle corners come straight from the start and end points, which works for
				// either drag direction.
				final List<Vector3> selectionRect = Arrays.asList(new Vector3(left, top, 0.0), new Vector3(left, bottom, 0.0), new Vector3(right, bottom, 0.0), new Vector3(right, top, 0.0));
				boolean matched = false;
				for (int j = 0; j < planePoints.size(); ++j) {
					final Vector3 v4 = planePoints.get(j);
					final Vector3 v5 = planePoints.get((j + 1) % planePoints.size());
					for (int k = 0; k < selectionRect.size(); ++k) {
						final Vector3 t0 = selectionRect.get(k);
						final Vector3 t2 = selectionRect.get((k + 1) % selectionRect.size());
						if (new Segment(v4, v5).intersect(new Segment(t0, t2)) != null) {
							matched = true;
							break;
						}
					}
					if (matched) {
						break;
					}
				}
				// Besides edge crossings, a shape matches when one of its points is inside the
				// rectangle or a rectangle corner is inside the shape, which covers a rectangle
				// lying wholly inside the shape.
				matched = (matched || containsAnyPoint(planePoints, selectionRect) || containsAnyPoint(selectionRect, planePoints));
				if (matched) {
                    ea.selected = !ea.isSelected();
				}
			}
			this.host.runSelectionListeners();
		}
		this.dragging = false;
		this.canvas.redraw();
	}

	/**
	 * True when any of points lies inside the polygon others.
	 */
	private static boolean containsAnyPoint(final List<Vector3> points, final List<Vector3> others) {
		for (final Vector3 point : points) {
			if (PolygonUtils.containsPoint(others, point)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void drawOverlay(final GL3 gl, final ShaderProgram shader) {
		if (this.button == 1 && this.dragging) {
			// Blending is on only for the translucent fill and is switched off before the outline
			// is drawn.
			gl.glEnable(GL3.GL_BLEND);
			gl.glBlendFunc(GL3.GL_SRC_ALPHA, GL3.GL_ONE_MINUS_SRC_ALPHA);
			shader.drawQuads(gl, List.of(new Vector3(this.startX, this.startY, 0.0), new Vector3(this.startX, this.endY, 0.0), new Vector3(this.endX, this.endY, 0.0), new Vector3(this.endX, this.startY, 0.0)), new Color(0.07f, 0.46f, 0.7f, 0.3f));
			gl.glDisable(GL3.GL_BLEND);
			shader.drawLineLoop(gl, List.of(new Vector3(this.startX, this.startY, 0.0), new Vector3(this.startX, this.endY, 0.0), new Vector3(this.endX, this.endY, 0.0), new Vector3(this.endX, this.startY, 0.0)), new Color(0.07f, 0.46f, 0.7f, 0.3f));
		}
	}
}
