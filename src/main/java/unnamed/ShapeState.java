/*
 * Immutable pair of a position vector and an angles vector.
 */
package unnamed;

public final class ShapeState {
    public final Vector3 position;
    public final Vector3 angles;

    public ShapeState(Vector3 position, Vector3 angles) {
        this.position = position;
        this.angles = angles;
    }
}
