/*
 * Location getter and setter, with position, moveTo and setTransform as aliases and getTransform
 * returning a pure translation to the location.
 */
package unnamed;

public interface Handle {
    Vector3 getLocation();

    void setLocation(Vector3 location);

    default Vector3 position() {
        return getLocation();
    }

    default void moveTo(Vector3 location) {
        setLocation(location);
    }

    default Matrix4 getTransform() {
        return Matrix4.translation(getLocation());
    }

    default void setTransform(Vector3 location) {
        setLocation(location);
    }
}
