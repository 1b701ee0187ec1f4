package unnamed;

public final class SceneHit {
    public final SelectableEntry entry;
    public final SelectableEntry target;
    private final Vec32 point;
    private final double distance;

    public SceneHit(SelectableEntry entry, Vec32 point, double distance) {
        this.entry = entry;
        this.target = entry;
        this.point = point;
        this.distance = distance;
    }

    public Vec32 point() {
        return point;
    }

    public Vec32 getPoint() {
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
