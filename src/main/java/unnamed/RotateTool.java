/*
 * Rotates the selected rotatable items about a picked pivot. The first left click fixes the pivot,
 * takes the axis from the clicked face's normal and records each item's start position and angles.
 * The cursor then sets the start direction, a second click fixes the end point, and further moves
 * rotate the items live until a third click keeps the result. A typed angle in degrees applies the
 * rotation directly. Each rotation is computed afresh from the recorded start states, so updates
 * never accumulate.
 */
package unnamed;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public final class RotateTool implements SceneTool {
    private final ModelEditor context;
    private final SceneCanvas view;
    private final ShapeModel model;
    private final SnapSolver snapper;
    private final DimensionInput inputField;
    private Vector3 pivot;
    private Vector3 axis;
    private Vector3 startPoint;
    private Vector3 endPoint;
    private Vector3 hoverPoint;
    /**
     * Maps each rotatable to its position and angles at the first click; it is emptied before
     * reset whenever the rotation should be kept.
     */
    private Map startStates;

    public RotateTool(final ModelEditor editor) {
        this.startStates = new HashMap();
        this.context = editor;
        this.view = editor.view;
        this.model = editor.view.selection;
        this.snapper = new SnapSolver(this.view, this.model);
        (this.inputField = new DimensionInput(this.view)).attach((BiConsumer<Double, Vector3>) (degrees, point) -> {
            // The typed degrees rotate from the start states; clearing them before reset stops
            // reset's zero-angle pass from undoing the rotation.
            this.rotateBy(degrees);
            this.startStates.clear();
            this.reset();
        });
    }

    @Override
    public final void mouseMove(final MouseEvent mouseEvent) {
        final PickResult pick;
        if ((pick = this.pick(mouseEvent)) == null || pick.hit == null) {
            return;
        }
        if (this.pivot != null) {
            // Before the second click the cursor steers the start direction; afterwards it moves
            // the end point, which the input field may constrain, and the angle between the two is
            // applied.
            if (this.endPoint == null) {
                this.startPoint = this.projectOntoPlane(pick.hit.position());
            } else {
                this.endPoint = this.projectOntoPlane(pick.hit.position());
                this.endPoint = this.inputField.constrain(this.endPoint);
                this.updateAngle(this.pivot, this.startPoint, this.endPoint);
                this.context.refreshSelection();
            }
        }
        this.view.redraw();
    }

    // projects the point onto the rotation plane through the pivot
    private Vector3 projectOntoPlane(final Vector3 point) {
        // Removes the axis component measured from the pivot, e.g. pivot at the origin, axis +Z
        // and point (2,3,5) give (2,3,0).
        return point.subtract(point.subtract(this.pivot).projectOnto(this.axis));
    }

    private void updateAngle(final Vector3 center, final Vector3 from, final Vector3 to) {
        if (center == null || from == null || to == null || this.axis == null) {
            return;
        }
        final Vector3 toDirection = to.subtract(center).normalize();
        final Vector3 fromDirection = from.subtract(center).normalize();
        // Clamping the dot product to [-1, 1] keeps rounding from pushing acos out of its domain.
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, toDirection.dot(fromDirection))));
        // use the rotation axis to tell the direction and cover the full turn
        if (toDirection.cross(fromDirection).normalize().dot(this.axis) > 0.0) {
            angle = 6.283185307179586 - angle;
        }
        this.rotateBy(Math.toDegrees(angle));
    }

    private void rotateBy(final double degrees) {
        this.context.setStatus("Rotate: " + Math.round(degrees) + "°");
        final double angle = Math.toRadians(degrees);
        final Matrix4 axisAngle = Matrix4.axisAngle(angle, this.axis);
        this.startStates.forEach((BiConsumer<Rotatable, ShapeState>) (rotatable, shapeState) -> {
            final Vector3 position = shapeState.position;
            // Rotates the stored start position, not the current one, about the axis through the
            // pivot by wrapping the axis-angle matrix in translations by minus and plus the pivot.
            rotatable.setPosition(Matrix4.translation(this.pivot.scale(-1.0)).multiply(axisAngle).multiply(Matrix4.translation(this.pivot)).transformPoint(position));
            final Vector3 angles = shapeState.angles;
            final double radiansX = Math.toRadians(angles.x());
            final double radiansY = Math.toRadians(angles.y());
            final double radiansZ = Math.toRadians(angles.z());
            // The stored X, Y and Z angles become a matrix, combined with the new rotation, and
            // are read back as Euler angles with atan2 on its entries.
            final Matrix4 rotation = Matrix4.identity().multiply(Matrix4.rotationX(radiansX)).multiply(Matrix4.rotationY(radiansY)).multiply(Matrix4.rotationZ(radiansZ)).multiply(axisAngle);
            final double m00 = rotation.get(0, 0);
            final double m01 = rotation.get(0, 1);
            final double m12 = rotation.get(1, 2);
            final double m22 = rotation.get(2, 2);
            final double m02 = rotation.get(0, 2);
            final double angleX = Math.atan2(m12, m22);
            final double angleZ = Math.atan2(m01, m00);
            final double angleY = Math.atan2(-m02, Math.sqrt(m00 * m00 + m01 * m01));
            // Adding 360 and taking the remainder maps atan2's range into [0, 360), so -30 becomes
            // 330.
            rotatable.setAngleX((Math.toDegrees(angleX) + 360.0) % 360.0);
            rotatable.setAngleY((Math.toDegrees(angleY) + 360.0) % 360.0);
            rotatable.setAngleZ((Math.toDegrees(angleZ) + 360.0) % 360.0);
        });
    }

    @Override
    public final void reset() {
        // Identical from and to directions give a zero angle, so when an axis is set, any start
        // states still held put items back where they were before the state is recorded.
        this.updateAngle(new Vector3(0.0, 0.0, 0.0), new Vector3(1.0, 0.0, 0.0), new Vector3(1.0, 0.0, 0.0));
        this.context.recordState();
        this.context.setStatus("");
        this.snapper.reset();
        this.pivot = null;
        this.startPoint = null;
        this.endPoint = null;
        this.axis = null;
        this.startStates.clear();
        this.inputField.reset();
    }

    @Override
    public final void keyPressed(final KeyEvent keyEvent) {
        this.inputField.keyPressed(keyEvent);
    }

    @Override
    public final void mouseDown(final MouseEvent mouseEvent) {
        if (mouseEvent.button == 1) {
            final PickResult pick;
            if ((pick = this.pick(mouseEvent)) == null || pick.hit == null) {
                return;
            }
            if (this.pivot == null) {
                this.pivot = pick.hit.position();
                this.axis = pick.normal;
                this.startStates.clear();
                this.context.selectedItems().forEach(item -> {
                    if (item instanceof Rotatable rotatable) {
                        this.startStates.put(rotatable, new ShapeState(rotatable.getPosition(), new Vector3(rotatable.getAngleX(), rotatable.getAngleY(), rotatable.getAngleZ())));
                    }
                });
            } else if (this.endPoint == null) {
                this.endPoint = pick.hit.position();
            } else {
                // Clearing first stops reset from restoring the start states, so the third click
                // keeps the rotation.
                this.startStates.clear();
                this.reset();
            }
        }
    }

    private PickResult pick(final MouseEvent mouseEvent) {
        // Items being rotated are left out of snapping, so the cursor does not catch on moving
        // geometry.
        this.snapper.setExcluded(this.startStates.keySet());
        final Iterator<SceneHit> iterator;
        if ((iterator = this.view.pickAll(mouseEvent.x, mouseEvent.y, this.pivot).iterator()).hasNext()) {
            final SceneHit hit = iterator.next();
            final Vector3 point = hit.point();
            final Double depth = (hit.entry == null) ? null : hit.distance();
            final Hit snapped = this.snapper.snap(point.toHit(), this.pivot, depth);
            this.hoverPoint = this.view.toScreen(new Vector3(snapped));
            Vector3 normal;
            // A hit shape's face normal becomes the rotation axis on the first click; any other
            // hit uses +Z.
            if (hit.entry instanceof Shape) {
                normal = PolygonUtils.computeNormal(((Shape) hit.entry).getPoints());
            } else {
                normal = new Vector3(0.0, 0.0, 1.0);
            }
            return new PickResult(snapped, normal);
        }
        this.hoverPoint = null;
        return null;
    }

    @Override
    public final void draw(final GL3 gl3, final ShaderProgram shaderProgram) {
        this.snapper.drawGuides(gl3, shaderProgram);
        if (this.pivot != null && this.startPoint != null) {
            // Builds two directions perpendicular to the axis for a guide circle around the pivot,
            // switching to Y when crossing with X gives a side vector shorter than 0.5.
            Vector3 side = this.axis.cross(new Vector3(1.0, 0.0, 0.0)).normalize();
            Vector3 up = this.axis.cross(side);
            if (Math.sqrt(side.lengthSquared()) < 0.5) {
                side = this.axis.cross(new Vector3(0.0, 1.0, 0.0)).normalize();
                up = this.axis.cross(side);
            }
            final ArrayList<Vector3> list = new ArrayList<Vector3>();
            // Stepping by 0.1 up to just past 2π makes the strip run over its start, so the circle
            // closes.
            for (double angle = 0.0; angle <= 6.383185307179586; angle += 0.1) {
                list.add(this.pivot.add(side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))));
            }
            shaderProgram.drawLineStrip(gl3, list, new Color(0.0, 0.0, 0.0, 1.0));
            // Start and end markers are unit-length segments from the pivot toward each point.
            final Vector3 startTip = this.startPoint.subtract(this.pivot).normalize().add(this.pivot);
            shaderProgram.drawSegment(gl3, this.pivot, startTip, new Color(0.0, 0.0, 0.0, 1.0));
            if (this.endPoint != null) {
                final Vector3 endTip = this.endPoint.subtract(this.pivot).normalize().add(this.pivot);
                shaderProgram.drawSegment(gl3, this.pivot, endTip, new Color(0.0, 0.0, 0.0, 1.0));
            }
        }
    }

    @Override
    public final void drawOverlay(final GL3 gl3, final ShaderProgram shaderProgram) {
        if (this.hoverPoint != null) {
            shaderProgram.drawQuads(gl3, List.of(new Vector3(this.hoverPoint.x() - 3.0, this.hoverPoint.y() - 3.0, 0.0), new Vector3(this.hoverPoint.x() - 3.0, this.hoverPoint.y() + 3.0, 0.0), new Vector3(this.hoverPoint.x() + 3.0, this.hoverPoint.y() + 3.0, 0.0), new Vector3(this.hoverPoint.x() + 3.0, this.hoverPoint.y() - 3.0, 0.0)), new Color(0.0, 0.0, 0.0, 1.0));
        }
        this.snapper.drawSnapPoints(gl3, shaderProgram);
    }

    @Override
    public final void paint(final GC gc) {
        this.inputField.paint(gc);
    }

}
