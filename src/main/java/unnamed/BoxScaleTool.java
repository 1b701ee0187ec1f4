/*
 * Lets the user scale the selected components uniformly about one corner of their axis-aligned
 * bounding box. Bounds are computed from the polygon points of the selection. Hovering finds the
 * corner handle under the cursor; a first left click starts a drag and a second commits it,
 * scaling about the diagonally opposite corner. During the drag the cursor is projected onto the
 * diagonal through both corners, and the drawn box and the ratio in the status line follow it. A
 * number typed into the dimension input scales by that number instead. After each scale, reset
 * records the editor state and rebuilds the bounds.
 */
package unnamed;

import com.jogamp.opengl.GL3;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public final class BoxScaleTool implements SceneTool {
	private final ModelEditor context;
	private final SceneCanvas view;
	private final ShapeModel model;
	private final DimensionInput input;
	/**
	 * Axis-aligned box of the selected points as of the last updateBounds; the pivot and every
	 * handle position are read from it.
	 */
	private BoundingBox bounds;
	/**
	 * Box spanned by the pivot and the current drag point, drawn in place of bounds while a drag
	 * has a current point.
	 */
	private BoundingBox dragBounds;
	/**
	 * origin is the corner handle under the cursor, or null when there is none; currentPoint is
	 * the dragged position projected onto the pivot-origin diagonal.
	 */
	private Vector3 origin, currentPoint;
	private boolean dragging;
	/**
	 * Which extreme the grabbed corner uses on each axis; the pivot is the corner with every flag
	 * inverted.
	 */
	private boolean xMin, yMin, zMin;
	private Vector3 pivot;

	public BoxScaleTool(final ModelEditor context) {
		this.context = context;
		this.view = context.view;
		this.model = context.view.selection;
		this.input = new DimensionInput(this.view);
		// A typed value is used directly as the scale ratio about the pivot of the last grabbed
		// corner, and the vector argument is ignored.
		this.input.setOnInput((num, vec) -> {
			this.scaleBy(num);
			this.reset();
		});
		// Computed here so that handles can be drawn and probed before any scaling.
		this.updateBounds();
	}

	public final void updateBounds() {
		final Set<Component> components = this.collectElements();
		// Starting at opposite infinities lets the first point set both extremes; with nothing
		// collected the box stays inverted, with min at +infinity and max at -infinity.
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for (final Component component : components) {
			for (final Shape polygon : component.getPolygons()) {
				for (final Vector3 vector : polygon.getPoints()) {
					minX = Math.min(minX, vector.getX());
					minY = Math.min(minY, vector.getY());
					minZ = Math.min(minZ, vector.getZ());
					maxX = Math.max(maxX, vector.getX());
					maxY = Math.max(maxY, vector.getY());
					maxZ = Math.max(maxZ, vector.getZ());
				}
			}
		}
		this.bounds = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
		this.view.redraw();
	}

	/**
	 * Gathers distinct components, in selection order, from the members of every selected entry; a
	 * member is kept only when it is an instance of both Component and Handle, and the set drops
	 * members shared by several entries.
	 */
	private Set<Component> collectElements() {
		final Set<Component> set = new LinkedHashSet<>();
		for (final SelectableEntry v : this.model.getSelected()) {
			for (final Object component : v.members) {
				if (!(component instanceof Component) || !(component instanceof Handle)) {
					continue;
				}
				set.add((Component) component);
			}
		}
		return set;
	}

	@Override
	public final void mouseMove(final MouseEvent event) {
		if (this.dragging) {
			// The pivot is the corner diagonally opposite the grabbed one, and it stays fixed
			// while scaling.
			final Vector3 pivot = this
					.handleAt(!this.xMin, !this.yMin, !this.zMin);
			// Normal of the plane through origin, pivot and the corner that differs from origin
			// only in x and y; the cursor ray is intersected with this plane.
			Vector3 axis = this.handleAt(!this.xMin, !this.yMin, this.zMin).subtract(this.origin).cross(pivot.subtract(this.origin)).normalize();
			// Degenerate plane normal: fall back to the Z axis
			if (Math.sqrt(axis.lengthSquared()) < 0.5) {
				axis = new Vector3(0.0, 0.0, 1.0);
			}
			final Vector3 currentPoint = this.view.intersectRay(this.origin, axis, event.x, event.y);
			// A constrained point is projected onto the line from pivot through origin, so the
			// drag moves only along the box diagonal: for a box from 0,0,0 to 2,2,2 grabbed at
			// 2,2,2, a cursor point of 3,3,2.5 projects to about 2.83 on each axis.
			final Vector3 snapped = this.input.constrain(currentPoint);
			if (snapped != null) {
				this.currentPoint = snapped.subtract(pivot).projectOnto(this.origin.subtract(pivot)).add(pivot);
			}
			this.dragBounds = new BoundingBox(Math.min(pivot.getX(), this.currentPoint.getX()), Math.min(pivot.getY(), this.currentPoint.getY()), Math.min(pivot.getZ(), this.currentPoint.getZ()), Math.max(pivot.getX(), this.currentPoint.getX()), Math.max(pivot.getY(), this.currentPoint.getY()), Math.max(pivot.getZ(), this.currentPoint.getZ()));
			// For example, pivot 0,0,0, origin 2,2,2 and current 3,3,3 give 3√3 / 2√3 = 1.5; the
			// displayed ratio is never negative, because the sign is only applied on commit.
			final double ratio = Math.sqrt(pivot.subtract(this.currentPoint).lengthSquared()) / Math.sqrt(pivot.subtract(this.origin).lengthSquared());
			this.context.setStatus(String.format("Scale: %.3f", ratio));
		} else {
			// Cleared first so that no handle stays highlighted once the cursor leaves every
			// corner.
			this.origin = null;
			// Each of the eight corners is tested in turn, and a hit overwrites origin and the
			// flags, so when several corners are in range the last one tested wins.
			this.probeHandle(event, false, false, false);
			this.probeHandle(event, false, false, true);
			this.probeHandle(event, false, true, false);
			this.probeHandle(event, false, true, true);
			this.probeHandle(event, true, false, false);
			this.probeHandle(event, true, false, true);
			this.probeHandle(event, true, true, false);
			this.probeHandle(event, true, true, true);
		}
		this.view.redraw();
	}

	private Vector3 handleAt(final boolean xMin, final boolean yMin, final boolean zMin) {
		final double x = xMin ? this.bounds.minX : this.bounds.maxX;
		final double y = yMin ? this.bounds.minY : this.bounds.maxY;
		final double z = zMin ? this.bounds.minZ : this.bounds.maxZ;
		return new Vector3(x, y, z);
	}

	private void probeHandle(final MouseEvent event, final boolean xMin, final boolean yMin, final boolean zMin) {
		final Vector3 handle = this.handleAt(xMin, yMin, zMin);
		final Vector3 vector = this.view.toScreen(handle);
		// A handle counts as under the cursor when its screen position is less than 10 pixels away
		// on both axes.
		if (Math.abs(vector.getX() - event.x) < 10.0 && Math.abs(vector.getY() - event.y) < 10.0) {
			this.origin = handle;
			this.xMin = xMin;
			this.yMin = yMin;
			this.zMin = zMin;
		}
	}

	@Override
	public final void reset() {
		// Runs after each commit or typed scale; the corner flags are kept, so a later typed value
		// scales about the same pivot.
		this.context.recordState();
		this.context.setStatus("");
		this.origin = null;
		this.currentPoint = null;
		this.dragging = false;
		this.updateBounds();
		this.input.reset();
	}

	@Override
	public final void keyPressed(final KeyEvent event) {
		this.input.keyPressed(event);
	}

	@Override
	public final void mouseDown(final MouseEvent event) {
		// Only left clicks on a hovered corner act: the first starts a drag and the second commits
		// it.
		if (event.button == 1 && this.origin != null) {
			if (this.dragging) {
				this.dragging = false;
				final Vector3 pivot = this
						.handleAt(!this.xMin, !this.yMin, !this.zMin);
				double ratio = Math.sqrt(pivot.subtract(this.currentPoint).lengthSquared()) / Math.sqrt(pivot.subtract(this.origin).lengthSquared());
				// If the drag point has passed through the pivot to the far side, the dot product
				// is negative and the ratio is negated, mirroring the selection through the pivot.
				if (this.currentPoint.subtract(pivot).dot(this.origin.subtract(pivot)) < 0.0) {
					ratio = -ratio;
				}
				this.scaleBy(ratio);
				this.reset();
			} else {
				this.dragging = true;
				// The drag box starts as the current bounds until the first move replaces it.
				this.dragBounds = this.bounds;
			}
		}
	}

	private void scaleBy(final double ratio) {
		final Vector3 pivot = this.handleAt(!this.xMin, !this.yMin, !this.zMin);
		// Built from a translation by minus the pivot, a uniform scaling by ratio and a
		// translation by the pivot, which together make a scale about the pivot corner.
		final Matrix4 matrix = Matrix4.identity().multiply(Matrix4.translation(pivot.scale(-1.0))).multiply(Matrix4.scaling(ratio, ratio, ratio)).multiply(Matrix4.translation(pivot));
		this.applyTransform(matrix);
	}

	private void applyTransform(final Matrix4 matrix) {
		final Set<Component> components = this.collectElements();
		for (final Component component : components) {
			component.transform(matrix);
		}
		this.context.refreshSelection();
		this.view.redraw();
	}

	@Override
	public final void draw(final GL3 gl, final ShaderProgram shader) {
		if (this.bounds != null) {
			// While dragging with a current point the drag box is shown; otherwise the stored
			// bounds are shown.
			final BoundingBox bounds = this.dragging && this.currentPoint != null ? this.dragBounds : this.bounds;
			this.drawHandle(gl, shader, bounds.minX, bounds.minY, bounds.minZ);
			this.drawHandle(gl, shader, bounds.minX, bounds.minY, bounds.maxZ);
			this.drawHandle(gl, shader, bounds.minX, bounds.maxY, bounds.maxZ);
			this.drawHandle(gl, shader, bounds.minX, bounds.maxY, bounds.minZ);
			this.drawHandle(gl, shader, bounds.maxX, bounds.minY, bounds.minZ);
			this.drawHandle(gl, shader, bounds.maxX, bounds.minY, bounds.maxZ);
			this.drawHandle(gl, shader, bounds.maxX, bounds.maxY, bounds.maxZ);
			this.drawHandle(gl, shader, bounds.maxX, bounds.maxY, bounds.minZ);
			final double minX = bounds.minX;
			final double minY = bounds.minY;
			final double minZ = bounds.minZ;
			final double maxX = bounds.maxX;
			final double maxY = bounds.maxY;
			final double maxZ = bounds.maxZ;
			// Six quads, one per box face, each drawn as a yellow outline.
			final List<List<Vector3>> list = List.of(List.of(new Vector3(minX, minY, minZ), new Vector3(maxX, minY, minZ), new Vector3(maxX, maxY, minZ), new Vector3(minX, maxY, minZ)), List.of(new Vector3(minX, minY, minZ), new Vector3(maxX, minY, minZ), new Vector3(maxX, minY, maxZ), new Vector3(minX, minY, maxZ)), List.of(new Vector3(minX, minY, minZ), new Vector3(minX, maxY, minZ), new Vector3(minX, maxY, maxZ), new Vector3(minX, minY, maxZ)), List.of(new Vector3(minX, minY, maxZ), new Vector3(maxX, minY, maxZ), new Vector3(maxX, maxY, maxZ), new Vector3(minX, maxY, maxZ)), List.of(new Vector3(minX, maxY, minZ), new Vector3(maxX, maxY, minZ), new Vector3(maxX, maxY, maxZ), new Vector3(minX, maxY, maxZ)), List.of(new Vector3(maxX, minY, minZ), new Vector3(maxX, maxY, minZ), new Vector3(maxX, maxY, maxZ), new Vector3(maxX, minY, maxZ)));
			list.forEach(ea -> {
				// Width 2 is set for each outline and then restored to 1, so later line drawing is
				// unaffected.
				gl.glLineWidth(2.0f);
				shader.drawLineLoop(gl, ea, new Color(1.0, 1.0, 0.0, 1.0));
				gl.glLineWidth(1.0f);
			});
		}
	}

	private void drawHandle(final GL3 gl, final ShaderProgram program, final double x, final double y, final double z) {
		// The handle at the hovered or grabbed corner is green, and all others are yellow.
		final Color color = this.origin != null && this.origin.isSameAs(new Vector3(x, y, z)) ? new Color(0.0, 1.0, 0.0, 1.0) : new Color(1.0, 1.0, 0.0, 1.0);
		handleCorners(x, y, z).forEach(ea -> program.drawQuads(gl, ea, color));
		handleCorners(x, y, z).forEach(ea -> program.drawLineLoop(gl, ea, new Color(0.0, 0.0, 0.0, 1.0)));
	}

	/**
	 * Six faces of a cube with half-size 0.1 around the given point, each given as four corners;
	 * used for both the filled handle and its black outline.
	 */
	private static List<List<Vector3>> handleCorners(final double x, final double y, final double z) {
		return List.of(List.of(new Vector3(x - 0.1, y - 0.1, z - 0.1), new Vector3(x + 0.1, y - 0.1, z - 0.1), new Vector3(x + 0.1, y + 0.1, z - 0.1), new Vector3(x - 0.1, y + 0.1, z - 0.1)), List.of(new Vector3(x - 0.1, y - 0.1, z - 0.1), new Vector3(x + 0.1, y - 0.1, z - 0.1), new Vector3(x + 0.1, y - 0.1, z + 0.1), new Vector3(x - 0.1, y - 0.1, z + 0.1)), List.of(new Vector3(x - 0.1, y - 0.1, z - 0.1), new Vector3(x - 0.1, y - 0.1, z + 0.1), new Vector3(x - 0.1, y + 0.1, z + 0.1), new Vector3(x - 0.1, y + 0.1, z - 0.1)), List.of(new Vector3(x - 0.1, y - 0.1, z + 0.1), new Vector3(x + 0.1, y - 0.1, z + 0.1), new Vector3(x + 0.1, y + 0.1, z + 0.1), new Vector3(x - 0.1, y + 0.1, z + 0.1)), List.of(new Vector3(x - 0.1, y + 0.1, z - 0.1), new Vector3(x + 0.1, y + 0.1, z - 0.1), new Vector3(x + 0.1, y + 0.1, z + 0.1), new Vector3(x - 0.1, y + 0.1, z + 0.1)), List.of(new Vector3(x + 0.1, y - 0.1, z - 0.1), new Vector3(x + 0.1, y - 0.1, z + 0.1), new Vector3(x + 0.1, y + 0.1, z + 0.1), new Vector3(x + 0.1, y + 0.1, z - 0.1)));
	}

	@Override
	public final void drawOverlay(final GL3 gl, final ShaderProgram shader) {
		if (this.pivot != null) {
		}
	}

	@Override
	public final void paint(final GC gc) {
		// Lets the dimension input draw its typed text over the canvas.
		this.input.paint(gc);
	}
}
