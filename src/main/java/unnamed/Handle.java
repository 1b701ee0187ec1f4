package unnamed;

public interface Handle {
    Vec32 getLocation();

    void setLocation(Vec32 location);

    default Vec32 position() {
        return getLocation();
    }

    default void moveTo(Vec32 location) {
        setLocation(location);
    }

    default Matrix4 getTransform() {
        return Matrix4.translation(getLocation());
    }

    default void setTransform(Vec32 location) {
        setLocation(location);
    }
}
