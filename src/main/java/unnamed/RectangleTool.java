/*
 * Draws a rectangle interactively. The first left click fixes an anchor, and each mouse move
 * rebuilds a four-corner preview from the anchor to the snapped cursor point. A second click, or a
 * typed width and height, passes the corners to the subclass's commit and then resets. The entry
 * under the cursor decides whether the preview lies in that face's plane, flat at the anchor
 * height or upright, and the status line shows the size in the model's length unit.
 */
package unnamed;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.glu.GLU;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public abstract class RectangleTool implements SceneTool {
    private final GLU glu;
    protected final ModelEditor context;
    private SceneCanvas view;
    private ShapeModel model;
    /**
     * When true, a cursor point away from the anchor's height is re-aimed onto the horizontal
     * plane through the anchor.
     */
    private final boolean horizontal;
    private SnapSolver snapper;
    private final CoordinateEntry inputHandler;
    private Vector3 anchor;
    private List<Vector3> points;
    /**
     * Entry under the last picked point, possibly null; mouseMove uses it to lay the rectangle in
     * that face's plane.
     */
    private SelectableEntry selection;
    private Vector3 hoverPoint;

    public RectangleTool(ModelEditor editor, boolean horizontal) {
        this.glu = new GLU();
        this.points = new ArrayList<>();
        this.context = editor;
        this.view = editor.view;
        this.model = editor.view.selection;
        this.snapper = new SnapSolver(this.view, this.model);
        this.horizontal = horizontal;
        (this.inputHandler = new CoordinateEntry(this.view)).setValueListener((BiConsumer<Double, Double>) (dx, dy) -> {
            final List<Vector3> list = this.points;
            List<Vector3> corners;
            // With no four-corner preview yet, the current list is committed unchanged; otherwise
            // the typed sizes replace the dragged ones, e.g. corners
            // (0,0,0),(5,0,0),(5,1,0),(0,1,0) with input 2 and 3 give
            // (0,0,0),(2,0,0),(2,3,0),(0,3,0).
            if (list.size() < 4) {
                corners = list;
            } else {
                // rebuild the rectangle along its current edge directions with the typed sizes
                final Vector3 origin = list.get(0);
                final Vector3 edgeU = list.get(1).subtract(list.get(0)).normalize();
                final Vector3 edgeV = list.get(2).subtract(list.get(1)).normalize();
                corners = List.of(origin, origin.add(edgeU.scale(dx)),
                        origin.add(edgeU.scale(dx)).add(edgeV.scale(dy)), origin.add(edgeV.scale(dy)));
            }
            this.commit(corners);
            this.reset();
        });
    }

    @Override
    public final void mouseMove(final MouseEvent mouseEvent) {
        final Vector3 pick = this.pick(mouseEvent);
        final String lengthUnit = this.context.model.lengthUnit();
        if (pick == null) {
            return;
        }
        this.context.setStatus("");
        if (this.anchor != null) {
            final Vector3 resolve = this.inputHandler.resolve(pick);
            Vector3 target;
            // The resolved point is replaced only when the tool is horizontal, the point lies more
            // than 0.1 above or below the anchor, and the cursor ray meets the plane at the
            // anchor's height with normal +Z.
            if (!this.horizontal || Math.abs(resolve.z() - this.anchor.z()) <= 0.1 || (target = this.view.intersectRay(new Vector3(0.0, 0.0, this.anchor.z()), new Vector3(0.0, 0.0, 1.0), mouseEvent.x, mouseEvent.y)) == null) {
                target = resolve;
            }
            boolean shapeMode = false;
            final Vector3 entityNormal;
            if ((entityNormal = (this.selection instanceof Shape ? PolygonUtils.computeNormal(((Shape) this.selection).getPoints()) : null)) != null) {
                // Crossing the face normal with +Z gives a horizontal direction lying in the face;
                // for an almost horizontal face (|dot| above 0.999) that cross is near zero, so X
                // is used instead.
                Vector3 cross = entityNormal.cross(new Vector3(0.0, 0.0, 1.0));
                if (Math.abs(entityNormal.dot(new Vector3(0.0, 0.0, 1.0))) > 0.999) {
                    cross = new Vector3(1.0, 0.0, 0.0);
                }
                // Corners are the anchor, the anchor plus the diagonal's projection on that
                // direction, the target, and the target minus that projection.
                this.points = new ArrayList<Vector3>(List.of(this.anchor, target.subtract(this.anchor).projectOnto(cross).add(this.anchor), target, target.subtract(target.subtract(this.anchor).projectOnto(cross))));
                final double width = Math.sqrt(this.points.get(1).subtract(this.points.get(0)).lengthSquared());
                final double height = Math.sqrt(this.points.get(2).subtract(this.points.get(1)).lengthSquared());
                // Outlines with a side of 0.001 or less fall through to the axis-aligned cases
                // below.
                if (width > 0.001 && height > 0.001) {
                    shapeMode = true;
                    this.context.setStatus(String.format("%.3f%s x %.3f%s", width, lengthUnit, height, lengthUnit));
                }
            }
            if (!shapeMode) {
                // A target near z = 0 or near the anchor's height gives a flat axis-aligned
                // rectangle at the anchor's height; anchor (0,0,2) and target (3,1,2.05) give
                // (0,0,2),(3,0,2),(3,1,2),(0,1,2) and a 3.000 by 1.000 status.
                if (Math.abs(target.z()) <= 0.1 || Math.abs(target.z() - this.anchor.z()) <= 0.1) {
                    this.points = new ArrayList<Vector3>(List.of(new Vector3(this.anchor.x(), this.anchor.y(), this.anchor.z()), new Vector3(target.x(), this.anchor.y(), this.anchor.z()), new Vector3(target.x(), target.y(), this.anchor.z()), new Vector3(this.anchor.x(), target.y(), this.anchor.z())));
                    final double width = Math.abs(target.x() - this.anchor.x());
                    final double height = Math.abs(target.y() - this.anchor.y());
                    this.context.setStatus(String.format("%.3f%s x %.3f%s", width, lengthUnit, height, lengthUnit));
                } else {
                    // Upright case: the bottom edge runs from the anchor to the target's XY at the
                    // anchor's height, and the height is the difference in z.
                    this.points = new ArrayList<Vector3>(List.of(new Vector3(this.anchor.x(), this.anchor.y(), this.anchor.z()), new Vector3(target.x(), target.y(), this.anchor.z()), new Vector3(target.x(), target.y(), target.z()), new Vector3(this.anchor.x(), this.anchor.y(), target.z())));
                    final double width = Math.sqrt(new Vector3(target.x(), target.y(), 0.0).subtract(new Vector3(this.anchor.x(), this.anchor.y(), 0.0)).lengthSquared());
                    final double height = Math.abs(target.z() - this.anchor.z());
                    this.context.setStatus(String.format("%.3f%s x %.3f%s", width, lengthUnit, height, lengthUnit));
                }
            }
            // keep the winding so that the normal points upwards
            if (PolygonUtils.computeNormal(this.points).z() < 0.0) {
                // Reversing and then moving the last element to the front keeps the anchor first:
                // [a,b,c,d] becomes [d,c,b,a], then [a,d,c,b].
                this.points = CollectionUtils.reversed(this.points);
                this.points.addFirst(this.points.removeLast());
            }
        }
        this.view.redraw();
    }

    @Override
    public final void mouseDown(final MouseEvent mouseEvent) {
        if (mouseEvent.button == 1) {
            final Vector3 pick = this.pick(mouseEvent);
            if (pick == null) {
                return;
            }
            if (this.anchor == null) {
                this.anchor = pick;
            } else if (!this.points.isEmpty()) {
                this.commit(this.points);
                this.reset();
            }
        }
    }

    protected abstract void commit(final List<Vector3> corners);

    @Override
    public void reset() {
        this.anchor = null;
        this.points.clear();
        this.view.redraw();
        this.context.setStatus("");
        this.snapper.reset();
        this.inputHandler.clear();
    }

    /**
     * Snaps the first hit after rounding it, passing a depth only when the hit belongs to an
     * entry, and stores the hit's entry and the snapped point's screen position for shape mode and
     * the hover marker.
     */
    private Vector3 pick(final MouseEvent mouseEvent) {
        final Optional<SceneHit> optional;
        if ((optional = this.view.pickAll(mouseEvent.x, mouseEvent.y, this.anchor).stream().findFirst()).isPresent()) {
            final SceneHit hit = optional.get();
            final Vector3 round = SceneCanvas.roundPoint(hit.point());
            final Double depth = (hit.entry == null) ? null : hit.distance();
            final Vector3 snapped = new Vector3(this.snapper.snapFull(round.toHit(), List.of(), depth, null, null, null));
            this.selection = optional.get().entry;
            this.hoverPoint = this.view.toScreen(new Vector3(snapped));
            return snapped;
        }
        this.hoverPoint = null;
        return null;
    }

    @Override
    public final void keyPressed(final KeyEvent keyEvent) {
        this.inputHandler.keyPressed(keyEvent);
    }

    @Override
    public final void draw(final GL3 gl3, final ShaderProgram shaderProgram) {
        // The outline is drawn only once an anchor exists.
        if (this.anchor != null) {
            shaderProgram.drawLineLoop(gl3, this.points, new Color(0.0, 0.0, 0.0, 1.0));
        }
        this.snapper.drawGuides(gl3, shaderProgram);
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
        this.inputHandler.paint(gc);
    }
}
