/*
 * Base of every model component: it supplies visibility, a name taken from the runtime class, and
 * a chain of edit hooks in which each alias forwards to another. applyTransform goes to transform,
 * cutAlong to movePoint to moveVertex, and moveBy to moveFace to shiftFaces; the footprint,
 * polygon and loop accessors fall back to getShapes. The defaults do nothing or return no shapes,
 * so a subclass overrides the step it needs and the aliases above it follow.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

public abstract class Component {
    /**
     * Shared id counter; Group draws from it and BuildingModel.fromXml raises it past loaded ids.
     */
    public static long nextId = 1;

    public boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public void transform(Matrix4 matrix) {
    }

    public void applyTransform(Matrix4 matrix) {
        transform(matrix);
    }

    public void moveVertex(Vector3 point, Vector3 target) {
    }

    public void movePoint(Vector3 point, Vector3 target) {
        moveVertex(point, target);
    }

    public void cutAlong(Vector3 from, Vector3 to) {
        movePoint(from, to);
    }

    public void shiftFaces(List points, Vector3 offset) {
    }

    public void moveFace(List<Vector3> face, Vector3 offset) {
        shiftFaces(face, offset);
    }

    public void moveBy(List face, Vector3 offset) {
        moveFace(face, offset);
    }

    public abstract Component duplicate();

    public Collection<Shape> getShapes() {
        return List.of();
    }

    public Collection<Shape> getFootprintShapes() {
        return getShapes();
    }

    public Collection<Shape> getPolygons() {
        return getShapes();
    }

    public Collection<Shape> getLoops() {
        return getShapes();
    }
}
