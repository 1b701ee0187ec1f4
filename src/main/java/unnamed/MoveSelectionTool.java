/*
 * Moves the selected Handles by dragging. The first left click fixes an anchor and records each
 * selected handle's starting position. Each mouse move that hits something repositions them by the
 * constrained offset from that anchor, and a second click or a typed distance keeps the result.
 * Every move is computed from the recorded positions, so offsets never pile up. pickPoint excludes
 * the moving handles from snapping and skips shapes built from them.
 */
package unnamed;

import com.jogamp.opengl.GL3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public final class MoveSelectionTool implements SceneTool {
	private final ModelEditor editor;
	private final SceneCanvas viewport;
	private final ShapeModel document;
	private final SnapSolver snapper;
	private final DimensionInput dimensioner;
	private Vector3 anchorPoint;
	private Vector3 hoverPoint;
	/**
	 * Maps each handle to its position when it was picked; every move places the handle at that
	 * position plus the current offset.
	 */
	private Map<Handle, Vector3> selected = new HashMap<>();

	public MoveSelectionTool(final ModelEditor editor) {
		this.editor = editor;
		viewport = editor.view;
		document = editor.view.selection;

		snapper = new SnapSolver(viewport, document);
		dimensioner = new DimensionInput(viewport);
		dimensioner.setOnInput((distance, point) -> {
			final Vector3 start = this.anchorPoint;
			final Vector3 end = DimensionInput.interpolate(start, point, distance);
			moveSelection(end.minus(start));
			// Clearing comes before reset on purpose: reset moves every handle still in the map
			// back by a zero offset, so an empty map keeps the typed move.
			this.selected.clear();
			reset();
		});
	}

	@Override
	public final void mouseMove(final MouseEvent e) {
		final Hit point = pickPoint(e);

		final BuildingModel building = editor.model;

		if (point != null) {
			if (anchorPoint != null) {
				final Vector3 constrained = dimensioner.constrain(point.point());
				// The offset is applied to the stored positions, not the current ones. For
				// example, an anchor of (1,1,0) and a cursor at (3,1,0) put every handle 2 units
				// along x from where it started.
				moveSelection(constrained.minus(anchorPoint));
				final double length = Math.sqrt(constrained.minus(anchorPoint).lengthSquared());
				editor.setStatus(String.format("%.3f%s", length, building.unitSuffix()));

				editor.refreshSelection();
			}

			viewport.redraw();
		}
	}

	@Override
	public final void mouseDown(final MouseEvent e) {
		if (e.button == 1) {
			final Hit pointFromRay = pickPoint(e);
			if (pointFromRay != null) {
				if (anchorPoint == null) {
					this.anchorPoint = pointFromRay.point();
					this.selected.clear();
					editor.selectedItems().forEach(item -> {
						if (item instanceof Handle) {
							final Handle handle = (Handle) item;
							this.selected.put(handle, handle.position());
						}
					});
				} else {
					// The second click keeps the previewed positions by emptying the map before
					// reset can restore anything.
					this.selected.clear();
					this.reset();
				}
			}
		}
	}

	private void moveSelection(final Vector3 delta) {
		this.selected.forEach((k, v) -> {
			k.moveTo(SceneCanvas.roundPoint(v.plus(delta)));
		});
	}

	@Override
	public final void reset() {
		editor.recordState();
		editor.setStatus("");

		this.snapper.reset();
		dimensioner.reset();
		anchorPoint = null;
		// A zero offset returns handles still in the map to their recorded positions, which undoes
		// the preview when reset is reached without clearing first.
		moveSelection(new Vector3(0, 0, 0));
		this.selected.clear();
	}

	@Override
	public final void keyPressed(final KeyEvent e) {
		this.dimensioner.keyPressed(e);
	}

	public final void addToSelection(final List<Handle> handles) {
		this.selected.clear();
		handles.forEach(handle -> {
			this.selected.put(handle, handle.position());
			// The anchor ends up at the last handle in the list; an empty list leaves it
			// unchanged.
			this.anchorPoint = handle.position();
		});
	}

	private Hit pickPoint(final MouseEvent e) {
		this.snapper.setExcluded(selected.keySet());

		for (final SceneHit hit : viewport.pickAll(e.x, e.y, anchorPoint)) {
			final SelectableEntry entry = hit.entry;

			// Hits on shapes that contain a moving handle are skipped so the cursor does not snap
			// onto the geometry being dragged; the first remaining hit is used.
			if (touchesSelection(entry)) {
				continue;
			}

			final Vector3 point = hit.point();
			final Double depth = entry == null ? null : Double.valueOf(hit.distance());
			final Hit result = this.snapper.snap(point.toHit(), anchorPoint, depth);

			hoverPoint = viewport.toScreen(new Vector3(result));
			return result;
		}
		hoverPoint = null;
		return null;
	}

	private boolean touchesSelection(final SelectableEntry entry) {
		boolean touching = false;
		if (entry instanceof Shape) {
			final Shape shape = (Shape) entry;

			for (final Object member : shape.members) {
				if (selected.containsKey(member)) {
					touching = true;
					break;
				}
			}
		}
		return touching;
	}

	@Override
	public final void draw(final GL3 gl, final ShaderProgram ctx) {
		this.snapper.drawGuides(gl, ctx);
	}

	@Override
	public final void drawOverlay(final GL3 gl, final ShaderProgram ctx) {
		if (hoverPoint != null) {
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
		this.dimensioner.paint(gc);
	}
}
