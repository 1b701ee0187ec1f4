/*
 * Opens a SceneCanvas with the default model's items and checks that it paints and leaves no
 * OpenGL error. It then projects the ceiling point (3, 6, 2.4) to the screen and expects a pick
 * there to hit a shape lying entirely at height 2.4, within 0.01 of the point; toWorld must bring
 * the screen point back within 0.01 as well.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;

import java.util.ArrayList;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class SceneCanvasTest {

    @Test
    void paintsTheDefaultBlockAndPicksItsCeiling() throws Exception {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        SceneCanvas canvas = new SceneCanvas(shell);
        shell.setSize(500, 400);
        shell.open();
        BuildingModel model = DefaultModel.of(new MainWindow());
        canvas.setItems(new ArrayList<>(model.items()));
        int[] painted = {0};
        canvas.addPaintListener(e -> painted[0]++);
        canvas.redraw();
        canvas.update();
        // The queue is drained so the paint runs before the counter is checked.
        while (display.readAndDispatch()) {
        }

        assertTrue(painted[0] > 0);
        // The canvas's context is made current so createExternalGLContext can wrap it and read its
        // error state.
        canvas.setCurrent();
        GLContext context = GLDrawableFactory.getFactory(GLProfile.getDefault()).createExternalGLContext();
        context.makeCurrent();
        assertEquals(GL.GL_NO_ERROR, context.getGL().glGetError());
        context.release();

        Vector3 ceiling = new Vector3(3, 6, 2.4);
        Vector3 screen = canvas.toScreen(ceiling);
        SceneHit hit = canvas.pickFirst(screen.x(), screen.y());
        assertTrue(((Shape) hit.entry).getPoints().stream().allMatch(p -> Math.abs(((Vector3) p).z() - 2.4) < 1e-9));
        assertTrue(hit.point().subtract(ceiling).length() < 0.01);
        // toWorld of the projected point is expected to return the ceiling point, so the two
        // mappings undo each other there.
        assertTrue(canvas.toWorld(screen).subtract(ceiling).length() < 0.01);
        shell.dispose();
    }
}
