package unnamed;

public final class PickResult {
    public final Hit hit;
    public final Vec32 normal;

    public PickResult(Hit hit, Vec32 normal) {
        this.hit = hit;
        this.normal = normal;
    }
}
