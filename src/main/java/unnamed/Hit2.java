package unnamed;

public final class Hit2 {
    public final SelectableEntry entry;
    public final SelectableEntry target;
    private final Vec32 point;
    private final double distance;

    public Hit2(SelectableEntry entry, Vec32 point, double distance) {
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
