/*
 * Keeps a camera pose as position, pitch and yaw, and turns it into a view matrix. In orbit mode,
 * rotation changes orbitPitch and orbitYaw instead, and the eye is derived by rotating about
 * target. So startOrbit must seed those values, and endOrbit writes the derived eye and angles
 * back. The view presets switch to orthographic projection, where zoom scales the projection
 * rather than moving the eye.
 */
package unnamed;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;

/** 3D camera with an orbit mode toggle. Builds the view transform for rendering. */
public final class Camera {

    public Vector3 position = new Vector3(30, 70, 15);
    public double pitch = 0.1;
    public double yaw = 3.35;
    public double orbitPitch;
    public double orbitYaw;
    public Vector3 target = new Vector3(0, 0, 0);
    public boolean orbit = false;
    /**
     * Orthographic scale factor, kept at or above 1 by zoom(double) and divided by 5000 in
     * ShaderProgram.buildProjection.
     */
    public double zoom = 200;
    public boolean orthographic = false;

    public Camera() {
    }

    /**
     * Each preset sets orthographic and places the eye 300 units out along one axis. None of them
     * clears orbit, so while orbiting getPosition still derives the eye from target.
     */
    public final void viewTop() {
        orthographic = true;
        position = new Vector3(0, 0, 300);
        pitch = PI / 2;
        yaw = 0;
    }

    public final void viewLeft() {
        orthographic = true;
        position = new Vector3(-300, 0, 0);
        pitch = 0;
        yaw = PI / 2;
    }

    public final void viewRight() {
        orthographic = true;
        position = new Vector3(300, 0, 0);
        pitch = 0;
        yaw = -PI / 2;
    }

    public final void viewFront() {
        orthographic = true;
        position = new Vector3(0, -300, 0);
        pitch = 0;
        yaw = 0;
    }

    public final void viewBack() {
        orthographic = true;
        position = new Vector3(0, 300, 0);
        pitch = 0;
        yaw = PI;
    }

    public final Vector3 getPosition() {
        if (orbit) {
            return rotateAboutCenter(position, orbitPitch, orbitYaw, target);
        }

        return position;
    }

    /**
     * Drag deltas map at 200 pixels per radian. Pitch is clamped to [-PI/2, PI/2] and yaw is
     * wrapped: for example, yaw 6.2 plus dx 40 gives 6.4, then (6.4 + 2PI) % 2PI is about 0.117.
     */
    public final void rotate(int dx, int dy) {
        if (orbit) {
            orbitPitch += (double) dy / 200.0;
            orbitYaw += (double) dx / 200.0;
            orbitPitch = Math.max(orbitPitch, -PI / 2);
            orbitPitch = Math.min(orbitPitch, PI / 2);
            orbitYaw = (orbitYaw + 2 * PI) % (2 * PI);
        } else {
            pitch += (double) dy / 200.0;
            yaw += (double) dx / 200.0;
            pitch = Math.max(pitch, -PI / 2);
            pitch = Math.min(pitch, PI / 2);
            yaw = (yaw + 2 * PI) % (2 * PI);
        }
    }

    public final void startOrbit(double dist) {
        orbitPitch = pitch;
        orbitYaw = yaw;
        // target is built from the origin, not from position, so it is an offset of length dist
        // along the axis given by pitch and yaw. rotateAboutCenter uses its length as the orbit
        // radius and combines it with position.
        target = transformEye(new Vector3(0, 0, 0), pitch, yaw, dist);
        orbit = true;
    }

    public final void endOrbit() {
        if (orbit) {
            // getPosition must be read before orbit is cleared; otherwise it returns the stored
            // position instead of the orbited eye.
            position = getPosition();
            pitch = orbitPitch;
            yaw = orbitYaw;
            orbit = false;
        }
    }

    /**
     * Moves by 0.001 per input unit along right and up vectors built from pitch and yaw, which are
     * used even while orbiting.
     */
    public final void pan(double x, double y) {
        Vector3 right = new Vector3(Math.cos(yaw), -Math.sin(yaw), 0);
        Vector3 up = new Vector3(Math.sin(pitch) * Math.sin(yaw), Math.sin(pitch) * Math.cos(yaw), Math.cos(pitch));
        position = position.add(right.scale(-x * 0.001)).add(up.scale(y * 0.001));
    }

    public final void zoom(double d) {
        if (orthographic) {
            zoom = Math.max(1, zoom + d);
        } else {
            // In perspective, zooming moves the eye by -d along the axis that transformEye derives
            // from pitch and yaw.
            position = transformEye(position, pitch, yaw, -d);
        }
    }

    public final Matrix4 getViewMatrix() {
        Matrix4 viewMatrix;
        if (orbit) {
            viewMatrix = Matrix4.identity().
                    multiply(Matrix4.translation(rotateAboutCenter(position, orbitPitch, orbitYaw, target)).inverse()).
                    multiply(Matrix4.rotationZ(orbitYaw)).
                    multiply(Matrix4.rotationX(orbitPitch));
        } else {
            // Both branches translate by the negated eye, then apply yaw about Z and pitch about
            // X; the orbit branch computes the same eye as getPosition.
            viewMatrix = Matrix4.identity().
                    multiply(Matrix4.translation(position).inverse()).
                    multiply(Matrix4.rotationZ(yaw)).
                    multiply(Matrix4.rotationX(pitch));
        }

        return viewMatrix.multiply(Matrix4.rotationX(-PI / 2));
    }

    public static Vector3 rotateAboutCenter(Vector3 eye, double pitch, double yaw, Vector3 center) {
        return Matrix4.identity().multiply(Matrix4.translation(0, -sqrt(center.lengthSquared()), 0)).multiply(Matrix4.rotationX(-pitch)).multiply(Matrix4.rotationZ(-yaw)).multiply(Matrix4.translation(center)).multiply(Matrix4.translation(eye)).transform(new Vector3(0, 0, 0));
    }

    public static Vector3 transformEye(Vector3 eye, double pitch, double yaw, double d) {
        Vector3 offset = new Vector3(0, d, 0);
        return Matrix4.identity().
                multiply(Matrix4.rotationX(pitch).inverse()).
                multiply(Matrix4.rotationZ(yaw).inverse()).
                transform(offset).
                add(eye);
    }
}
