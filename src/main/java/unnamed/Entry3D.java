package unnamed;

public final class Entry3D {
    public Vec32 point;
    private Object value;

    public Object getValue() {
        return value;
    }
}
