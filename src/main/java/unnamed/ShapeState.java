package unnamed;

public final class ShapeState {
    public final Vec32 position;
    public final Vec32 angles;

    public ShapeState(Vec32 position, Vec32 angles) {
        this.position = position;
        this.angles = angles;
    }
}
