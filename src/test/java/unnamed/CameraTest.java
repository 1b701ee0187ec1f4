/*
 * Checks Camera views by mapping world points through the view matrix and comparing their eye
 * coordinates. It covers the five presets, orbiting around a pivot ahead of the camera, zoom and
 * pan in perspective, and zoom in the top view.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class CameraTest {

    // where the world point lies in eye coordinates (the camera looks along -z)
    private static void assertEye(double x, double y, double z, Camera camera, Vector3 world) {
        Vector3 eye = camera.getViewMatrix().transform(world);
        assertTrue(eye.subtract(new Vector3(x, y, z)).length() < 1e-6, eye.toString());
    }

    @Test
    void presetsLookAtTheOriginFrom300() {
        // Each preset is orthographic and puts the origin 300 ahead of the eye.
        for (Consumer<Camera> preset : List.<Consumer<Camera>>of(Camera::viewTop, Camera::viewLeft, Camera::viewRight, Camera::viewFront, Camera::viewBack)) {
            Camera camera = new Camera();
            preset.accept(camera);
            assertTrue(camera.orthographic);
            assertEye(0, 0, -300, camera, new Vector3(0, 0, 0));
        }
        Camera side = new Camera();
        side.viewFront();
        // In the front view, world z maps to eye y.
        assertEye(0, 1, -300, side, new Vector3(0, 0, 1));
    }

    @Test
    void orbitKeepsThePivotAndZoomPanMoveTheView() {
        Camera camera = new Camera();
        // The pivot is the point 50 ahead of the camera along its pitch and yaw.
        Vector3 pivot = Camera.transformEye(camera.position, camera.pitch, camera.yaw, 50);
        assertEye(0, 0, -50, camera, pivot);

        camera.startOrbit(50);
        assertEye(0, 0, -50, camera, pivot);
        // Orbiting turns the view about the pivot, so the pivot stays put while the origin moves.
        camera.rotate(40, 20);
        assertEye(0, 0, -50, camera, pivot);
        // The origin's place mid-orbit must still hold after endOrbit, so ending an orbit does not
        // make the view jump.
        Vector3 turned = camera.getViewMatrix().transform(new Vector3(0, 0, 0));
        camera.endOrbit();
        assertFalse(camera.orbit);
        assertEye(turned.x(), turned.y(), turned.z(), camera, new Vector3(0, 0, 0));
        assertEye(0, 0, -50, camera, pivot);

        // zoom(−10) brings the pivot 10 closer, from −50 to −40.
        camera.zoom(-10);
        assertEye(0, 0, -40, camera, pivot);
        // Pan scales by 1/1000: 100 in x moves eye x by 0.1, and 100 in y moves eye y by −0.1.
        camera.pan(100, 0);
        assertEye(0.1, 0, -40, camera, pivot);
        camera.pan(0, 100);
        assertEye(0.1, -0.1, -40, camera, pivot);

        camera.viewTop();
        // In the top view, zoom changes only the zoom value, to 190, and leaves the origin at
        // −300.
        camera.zoom(-10);
        assertEquals(190, camera.zoom);
        assertEye(0, 0, -300, camera, new Vector3(0, 0, 0));
    }
}
