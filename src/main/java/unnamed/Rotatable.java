/*
 * A Handle that also exposes X, Y and Z rotation values. The angle and position defaults are
 * aliases over the rotation accessors and over Handle's location methods, so implementers add only
 * the six rotation accessors to what Handle requires.
 */
package unnamed;

public interface Rotatable extends Handle {
    double getRotationX();

    void setRotationX(double rotationX);

    double getRotationY();

    void setRotationY(double rotationY);

    double getRotationZ();

    void setRotationZ(double rotationZ);

    default double getAngleX() {
        return getRotationX();
    }

    default double getAngleY() {
        return getRotationY();
    }

    default double getAngleZ() {
        return getRotationZ();
    }

    default void setAngleX(double angle) {
        setRotationX(angle);
    }

    default void setAngleY(double angle) {
        setRotationY(angle);
    }

    default void setAngleZ(double angle) {
        setRotationZ(angle);
    }

    default Vector3 getPosition() {
        return getLocation();
    }

    default void setPosition(Vector3 position) {
        setLocation(position);
    }
}
