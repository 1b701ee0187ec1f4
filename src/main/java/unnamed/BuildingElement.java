/*
 * Reroutes Component's generic edit hooks to element-specific ones: transform goes to the abstract
 * applyTransform, moveVertex to moveVertexInPlane, shiftFaces to shiftEdges and getShapes to
 * getSurfaces. Component's default applyTransform calls transform, which here calls back into the
 * abstract method, so subclasses must supply the transform; the other three hooks default to doing
 * nothing or to no surfaces.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

public abstract class BuildingElement extends Component {
    @Override
    public abstract void applyTransform(Matrix4 t);

    @Override
    public void transform(Matrix4 matrix) {
        applyTransform(matrix);
    }

    public void moveVertexInPlane(Vector3 point, Vector3 target) {
    }

    @Override
    public void moveVertex(Vector3 point, Vector3 target) {
        moveVertexInPlane(point, target);
    }

    public void shiftEdges(List points, Vector3 by) {
    }

    @Override
    public void shiftFaces(List points, Vector3 offset) {
        shiftEdges(points, offset);
    }

    public Collection getSurfaces() {
        return List.of();
    }

    @Override
    public Collection<Shape> getShapes() {
        return getSurfaces();
    }

    public abstract BuildingElement copy();
}
