/*
 * Immutable result of a scene pick: the selectable entry that was hit, plus a point and a distance
 * read through accessors.
 */
package unnamed;

public final class SceneHit {
    public final SelectableEntry entry;
    private final Vector3 point;
    private final double distance;

    public SceneHit(SelectableEntry entry, Vector3 point, double distance) {
        this.entry = entry;
        this.point = point;
        this.distance = distance;
    }

    public Vector3 point() {
        return point;
    }

    public double distance() {
        return distance;
    }
}
