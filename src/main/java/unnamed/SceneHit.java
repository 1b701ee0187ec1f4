package unnamed;

public final class SceneHit {
    public final SelectableEntry entry;
    public final SelectableEntry target;
    private final Vector3 point;
    private final double distance;

    public SceneHit(SelectableEntry entry, Vector3 point, double distance) {
        this.entry = entry;
        this.target = entry;
        this.point = point;
        this.distance = distance;
    }

    public Vector3 point() {
        return point;
    }

    public Vector3 getPoint() {
        return point;
    }

    public double distance() {
        return distance;
    }

    public double getDistance() {
        return distance;
    }

    public double depth() {
        return distance;
    }
}
