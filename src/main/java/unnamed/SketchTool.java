/*
 * Collects clicked points into a sketch and hands the finished ring to a subclass's commit. Mouse
 * moves pick a point, bind it to a plane once enough points exist, snap it through SnapSolver and
 * keep it as hover. A left click appends hover, and typed lengths from DimensionInput append
 * points too. A double click with at least three points orients, cleans and commits the ring, and
 * reset then clears all state.
 */
package unnamed;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.glu.GLU;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public abstract class SketchTool implements SceneTool {
    private final GLU glu = new GLU();
    protected final ModelEditor context;

    private SceneCanvas view;

    private ShapeModel document;

    private SnapSolver snapper;

    private DimensionInput dimensioner;
    /**
     * True binds every point after the first to the horizontal plane through the first point;
     * false waits for three points and then uses their plane.
     */
    private final boolean horizontal;

    /**
     * Snapped and constrained candidate for the next point; mouseDown appends this value, not the
     * raw click position.
     */
    private Vector3 hover;

    /**
     * Screen-space position of the current snap, or null when nothing was picked.
     */
    private Vector3 snapPreview;

    private java.util.List points = new ArrayList();

    public SketchTool(ModelEditor context, boolean horizontal) {
        this.context = context;
        this.view = context.view;
        this.document = context.view.selection;
        this.snapper = new SnapSolver(this.view, this.document);
        this.dimensioner = new DimensionInput(this.view);
        this.horizontal = horizontal;

        // A typed length and direction adds a point that far from the last one and moves hover
        // there; before the first point the input is ignored.
        this.dimensioner.setOnInput((length, direction) -> {
            if (this.points.size() > 0) {
                Vector3 interpolated = DimensionInput.interpolate((Vector3) this.points.get(this.points.size() - 1), direction, length);
                this.hover = interpolated;
                this.dimensioner.update();
                this.points.add(interpolated);
            }
        });
    }

    @Override
    public final void mouseMove(MouseEvent e) {
        Vector3 snap = this.findSnappedPoint(e);
        BuildingModel document = this.context.model;
        this.context.setStatus("");

        // Length and angle in the measurement indicator.
        if (this.points.size() > 0 && this.hover != null) {
            Vector3 last = (Vector3) this.points.get(this.points.size() - 1);
            double segmentLength = Math.sqrt(this.hover.subtract(last).lengthSquared());

            this.context.setStatus(String.format("%.3f%s", segmentLength, document.getUnit()));

            if (this.points.size() >= 2) {
                Vector3 current = this.hover;
                Vector3 previous = (Vector3) this.points.get(this.points.size() - 2);
                Vector3 anchor = last;

                // The angle is the turn between segments: startAngle points from anchor back to
                // previous, endAngle from current to anchor, and their clockwise difference is
                // folded into 0 to 180. For previous (0,0), anchor (1,0) and current (1,1), the
                // angles are 180 and -90, clockwise is (180+90+360)%360 = 270, and 90 is shown;
                // going straight on to (2,0) shows 0.
                double startAngle = Math.atan2(previous.y() - anchor.y(), previous.x() - anchor.x());
                double endAngle = Math.atan2(anchor.y() - current.y(), anchor.x() - current.x());
                double clockwise = (Math.toDegrees(startAngle) - Math.toDegrees(endAngle) + 360.0) % 360.0;
                double angle = clockwise > 180.0 ? 360.0 - clockwise : clockwise;

                this.context.setStatus(String.format("%.3f%s %.3f°", segmentLength, document.getUnit(), angle));
            }

            // Transform point
            snap = this.dimensioner.constrain(snap);
        }

        // The dimension constraint applies only after a point is placed and a hover is known;
        // otherwise the snapped point, possibly null, is kept as is.
        this.hover = snap;
        this.view.redraw();
    }

    @Override
    public final void mouseDown(MouseEvent e) {
        // SWT numbers the left button 1; other buttons place nothing.
        if (e.button != 1) {
            return;

        }

        Vector3 position = this.findSnappedPoint(e);

        if (position == null || this.hover == null) {
            return;
        }

        // Prevent duplicate points.
        if(this.points.size() > 0 && ((Vector3) this.points.get(this.points.size() - 1)).isSamePoint(this.hover)) {
            return;

        }

        this.points.add(this.hover);
        this.hover = position;
    }

    @Override
    public final void doubleClick() {
        // We need min 3 points for a polygon
        if (this.points.size() >= 3) {
            // The ring is reversed when its computed normal has negative z, so commit never
            // receives a ring whose normal points down.
            if (PolygonUtils.computeNormal(this.points).z() < 0) {
                this.points = CollectionUtils.reversed(this.points);
            }

            this.points = PolygonUtils.removeDuplicatePoints(this.points);
            this.points = PolygonUtils.removeCollinearPoints(this.points);

            // commit receives this same list, which reset clears right after, so a subclass must
            // copy what it keeps; with fewer than three points reset still runs.
            commit(this.points);

        }
        reset();
    }

    /**
     * Implemented by subclasses to turn the finished points into a shape.
     */
    protected abstract void commit(java.util.List points);

    @Override
    public void reset() {
        this.points.clear();
        this.hover = null;
        this.view.redraw();
        this.context.setStatus("");
        this.snapper.reset();
        this.dimensioner.update();
    }

    /**
     * Picks the point under the cursor, keeps it on the horizontal plane of
     * the first point (horizontal) or on the plane of the first three points,
     * then snaps it.
     */
    private Vector3 findSnappedPoint(MouseEvent e) {
        Vector3 roundedPoint = this.view.pickPoint(e.x, e.y);

        if (roundedPoint != null) {
            roundedPoint = SceneCanvas.roundPoint(roundedPoint);
        }

        // Plane snapped points must stay on.
        Plane plane = null;

        // In horizontal mode the first point is picked freely; later points come from the view
        // ray's crossing with the plane at the first point's z, and a missed crossing gives null
        // even when the free pick found a point.
        if (this.horizontal) {
            // Horizontal plane through the first point.
            if (this.points.size() > 0) {
                Vector3 planeN = new Vector3(0., 0., 1.);
                Vector3 planePointPosition = new Vector3(0., 0., ((Vector3) this.points.get(0)).z());

                plane = new Plane(planePointPosition, planeN);

                Vector3 rayPlaneIntersection = this.view.intersectRay(planePointPosition, planeN, e.x, e.y);
                roundedPoint = rayPlaneIntersection != null ? SceneCanvas.roundPoint(rayPlaneIntersection) : null;

            }
        } else if (this.points.size() >= 3) {
            // Non-horizontal sketches stay free for three points, then the plane through the first
            // three fixes every later one.
            Vector3 planeNormal = PolygonUtils.computeNormal(this.points.subList(0, 3));
            Vector3 planePointPosition = (Vector3) this.points.get(0);

            plane = new Plane(planePointPosition, planeNormal);
            Vector3 rayPlaneIntersection = this.view.intersectRay(planePointPosition, planeNormal, e.x, e.y);
            roundedPoint = rayPlaneIntersection != null ? SceneCanvas.roundPoint(rayPlaneIntersection) : null;
        }

        if (roundedPoint != null) {
            // Placed points serve as snap references, the depth under the cursor limits axis
            // snaps, and the plane keeps axis and crossing snaps on it.
            Double targetDepth = this.view.depthAt(e.x, e.y);
            Hit snapped = this.snapper.snapFull(roundedPoint.toHit(), this.points, targetDepth, plane, null, null);
            // Stored in screen coordinates so drawOverlay can draw its marker in pixels.
            this.snapPreview = this.view.toScreen(new Vector3(snapped));
            return new Vector3(snapped);

        } else {
            this.snapPreview = null;

            return null;
        }
    }

    /**
     * Forwards key input to the dimension input.
     */
    @Override
    public final void keyPressed(KeyEvent e) {
        this.dimensioner.keyPressed(e);
    }

    @Override
    public final void draw(GL3 gl, ShaderProgram shaders) {
        gl.glLineWidth(2.0F);
        // Nothing is drawn until a hover exists; placed points form an open strip, so the closing
        // edge is not shown.
        if (this.hover != null) {
            // Draw the base contour
            shaders.drawLineStrip(gl, this.points, new Color(0, 0, 0, 1));

            // Only once a point has been placed
            if (this.points.size() > 0) {
                Vector3 lastPoint = (Vector3) this.points.get(this.points.size() - 1);
                Vector3 hoverPoint = this.hover;

                java.util.List lineSegment = java.util.List.of(lastPoint, hoverPoint);
                Vector3 direction = hoverPoint.subtract(lastPoint);

                // Colour the line by the axis it runs along.
                Color lockedColor;

                if (direction.isParallel(new Vector3(1, 0, 0))) {
                    lockedColor = new Color(1, 0, 0);
                } else if (direction.isParallel(new Vector3(0, 1, 0))) {
                    lockedColor = new Color(0, 1, 0);
                } else if (direction.isParallel(new Vector3(0, 0, 1))) {
                    lockedColor = new Color(0, 0, 1);
                } else {
                    lockedColor = new Color(0, 0, 0);
                }

                // Line from the last point to the cursor.
                shaders.drawLines(gl, lineSegment, lockedColor);

            }
        }

        // Snap guides
        gl.glLineWidth(1.0F);
        this.snapper.drawGuides(gl, shaders);
    }

    /** Overlay: snap point indicators (screen space). */
    @Override
    public final void drawOverlay(GL3 gl, ShaderProgram shaders) {
        if (this.snapPreview != null) {
            // Draws a 6 by 6 square centred on the snap point, with arm as half its side.
            float arm = 3.0F;
            shaders.drawQuads(gl, java.util.List.of(
                    new Vector3(this.snapPreview.x() - arm, this.snapPreview.y() - arm, 0.),
                    new Vector3(this.snapPreview.x() - arm, this.snapPreview.y() + arm, 0.),
                    new Vector3(this.snapPreview.x() + arm, this.snapPreview.y() + arm, 0.),
                    new Vector3(this.snapPreview.x() + arm, this.snapPreview.y() - arm, 0.)), new Color(0, 0, 0, 1));
        }

        this.snapper.drawSnapPoints(gl, shaders);
    }

    @Override
    public final void paint(GC gc) {
        // Typed dimension text is painted through the SWT graphics context rather than through GL.
        this.dimensioner.paint(gc);
    }
}
