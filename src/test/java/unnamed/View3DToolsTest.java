/*
 * Drives the 3D editing tools through a SceneCanvas on an open shell, with a ModelEditor made for
 * the default model's block. The constructor sets the window's other views on a second shell that
 * is never opened, so only the 3D view is shown. The helpers project model points to whole screen
 * pixels and send mouse and key events straight to the canvas; pick gives where a click would
 * land, and the tests compare against that because pixel rounding moves it off the ideal point.
 * JUnit makes a new instance for each test, so each one starts from a fresh model and fresh
 * shells.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class View3DToolsTest {
    private final Display display = Display.getDefault();
    private final Shell shell = new Shell(display);
    private final BuildingModel model;
    private final BuildingBlock block;
    private final SceneCanvas view;
    private final ModelEditor editor;

    View3DToolsTest() throws Exception {
        MainWindow window = new MainWindow();
        model = DefaultModel.of(window);
        block = (BuildingBlock) model.elements.get(0);
        Shell others = new Shell(display);
        shell.setLayout(new FillLayout());
        // The window's views are all set before the ModelEditor is made from it.
        window.view3D = view = new SceneCanvas(shell);
        window.statusLabel = new Label(others, SWT.NONE);
        window.planView = new ModelCanvas(others, new TaskRunner(), window.statusLabel);
        window.gbxmlView = new GbxmlEditor(others, true);
        window.buildingTree = new SplitPanel(others, true);
        editor = new ModelEditor(new TaskRunner(), window, model, new UndoHistory(model));
        shell.setSize(600, 450);
        shell.open();
        // Painted once and drained, so the canvas is drawn at its size before the first event.
        view.redraw();
        view.update();
        while (display.readAndDispatch()) {
        }
    }

    @AfterEach
    void close() {
        // Disposes every shell on the display, including the unopened one that holds the other
        // views.
        Arrays.stream(display.getShells()).forEach(Shell::dispose);
    }

    // the mouse events land on the whole pixel nearest to the point's screen position
    private void mouse(int type, double x, double y, double z) {
        Vector3 screen = view.toScreen(new Vector3(x, y, z));
        Event event = new Event();
        event.x = (int) Math.round(screen.x());
        event.y = (int) Math.round(screen.y());
        // A move carries no button; presses and releases use button 1.
        event.button = type == SWT.MouseMove ? 0 : 1;
        view.notifyListeners(type, event);
    }

    // the point that a click at (x, y, z) picks on the shapes or at the height z
    private Vector3 pick(double x, double y, double z) {
        Vector3 screen = view.toScreen(new Vector3(x, y, z));
        // get(0) fails the test when nothing at all is picked.
        return view.pickAll(Math.round(screen.x()), Math.round(screen.y()), new Vector3(0, 0, z)).get(0).point();
    }

    private void click(double x, double y, double z) {
        mouse(SWT.MouseMove, x, y, z);
        mouse(SWT.MouseDown, x, y, z);
        mouse(SWT.MouseUp, x, y, z);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            Event event = new Event();
            event.character = c;
            // Unlike the plan test, no mapping is needed, since '\r' already equals SWT.CR.
            event.keyCode = c;
            view.notifyListeners(SWT.KeyDown, event);
        }
    }

    private static boolean hasPoint(List<Vector3> points, Vector3 point) {
        // Points within 0.02 of each other count as the same, to allow for pixel rounding.
        return points.stream().anyMatch(p -> p.subtract(point).length() < 0.02);
    }

    @Test
    void spaceAndAClickSelectAFaceAndDeleteRemovesItsBlock() {
        type("r ");
        click(3, 6, 2.4);
        // A click on the ceiling face is expected to select the whole block.
        assertEquals(Set.of(block), editor.selectedItems());
        type("\u007f");
        assertFalse(model.elements.contains(block));
        assertTrue(view.selection.shapes.isEmpty());
    }

    @Test
    void moveKeyMovesTheSelectionByTheTypedDistance() {
        click(3, 6, 2.4);
        type("m");
        // The block is selected first; m then moves it from (15,3,0) toward (15,8,0) by the typed
        // 3, expected to take its location to (0,3,0).
        click(15, 3, 0);
        mouse(SWT.MouseMove, 15, 8, 0);
        type("3\r");
        assertTrue(block.location.subtract(new Vector3(0, 3, 0)).length() < 1e-9);
    }

    @Test
    void moveFaceTakesTheTypedDistanceAndMoveVertexTheClickedPoint() {
        editor.useTool(editor.moveFaceTool);
        click(3, 6, 2.4);
        mouse(SWT.MouseMove, 3, 6, 4.4);
        type("1\r");
        // The ceiling face is dragged upward and the typed 1 sets the distance: 2.4 + 1 = 3.4.
        assertEquals(3.4, block.height, 1e-9);

        editor.useTool(editor.moveVertexTool);
        // The corner is clicked at the new height of 3.4, then dropped on the point a click near
        // (14,12,3.4) picks.
        click(10, 10, 3.4);
        Vector3 target = pick(14, 12, 3.4);
        click(14, 12, 3.4);
        assertTrue(hasPoint(block.getShapes().stream().toList().getLast().getPoints(), target));
    }

    @Test
    void movingOverEmptySpaceAfterTheFirstPointPicksNothing() {
        // Runs once with the move-face tool and once with the line tool.
        for (Runnable tool : List.<Runnable>of(() -> editor.useTool(editor.moveFaceTool), editor::useLineTool)) {
            tool.run();
            click(3, 6, 2.4);
            // the camera turns to look up and away, where no plane meets the ray
            view.camera.yaw = 0;
            view.camera.pitch = -0.5;
            view.notifyListeners(SWT.Resize, new Event());
            // The turned view must have nothing under pixel (300,200) before the move is sent
            // there.
            assertTrue(view.pickAll(300, 200, new Vector3(3, 6, 2.4)).isEmpty());
            Event event = new Event();
            event.x = 300;
            event.y = 200;
            // The move over empty space must go through without throwing; the test has no other
            // check on it.
            view.notifyListeners(SWT.MouseMove, event);
            // A new Camera's angles are put back and escape ends the tool before the next round.
            view.camera.yaw = new Camera().yaw;
            view.camera.pitch = new Camera().pitch;
            view.notifyListeners(SWT.Resize, new Event());
            type("\u001b");
        }
    }

    @Test
    void rotateTurnsTheSelectionByTheTypedAngle() {
        click(3, 6, 2.4);
        editor.useRotateTool();
        Vector3 pivot = pick(3, 6, 2.4);
        click(3, 6, 2.4);
        click(8, 6, 2.4);
        mouse(SWT.MouseMove, 8, 8, 2.4);
        type("90\r");
        // the block turns a quarter anticlockwise about the pivot
        assertEquals(90, block.getRotationZ(), 1e-6);
        // A quarter turn anticlockwise about pivot p takes a location at the origin to (p.x + p.y,
        // p.y - p.x); for example, p = (3,6) gives (9,3).
        assertTrue(block.location.subtract(new Vector3(pivot.x() + pivot.y(), pivot.y() - pivot.x(), 0)).length() < 1e-6);
    }

    @Test
    void scaleGrowsTheSelectionFromTheOppositeCorner() {
        click(3, 6, 2.4);
        editor.useScaleTool();
        click(10, 10, 2.4);
        mouse(SWT.MouseMove, 12, 12, 2.4);
        type("2\r");
        // From corner (10,10,2.4), scaling by the typed 2 makes the height 2.4 × 2 = 4.8 and moves
        // the first shape's third point to (20,0,4.8).
        assertEquals(4.8, block.height, 1e-9);
        assertTrue(block.getShapes().iterator().next().getPoints().get(2).subtract(new Vector3(20, 0, 4.8)).length() < 1e-9);
    }

    @Test
    void lineCutsTheFrontWallInTwo() {
        type("l");
        click(10, 10, 2.4);
        click(0, 10, 0);
        assertTrue(model.elements.stream().anyMatch(c -> c instanceof Line));
        // The line from the top corner (10,10,2.4) down to (0,10,0) is expected to split that wall
        // into two Polygon3D elements next to the Line.
        assertEquals(2, model.elements.stream().filter(c -> c instanceof Polygon3D).count());
    }

    @Test
    void rectangleKeyDrawsAPolygon() {
        type("r");
        click(14, 2, 0);
        // Escape drops the first click, so the rectangle comes from the two clicks that follow it.
        type("\u001b");
        click(14, 2, 0);
        click(18, 5, 0);
        Polygon3D rectangle = (Polygon3D) model.elements.getLast();
        List<Vector3> corners = rectangle.vertices.stream().map(v -> ((Vector3) v).add(rectangle.location)).toList();
        assertEquals(4, corners.size());
        Vector3 first = pick(14, 2, 0);
        Vector3 second = pick(18, 5, 0);
        // The third corner checked takes the first pick's x and the second pick's y.
        assertTrue(hasPoint(corners, first) && hasPoint(corners, second) && hasPoint(corners, new Vector3(first.x(), second.y(), 0)));
    }

    @Test
    void polygonToolDrawsAPolygonWithATypedLength() {
        editor.usePolygonTool();
        click(14, 2, 0);
        click(18, 2, 0);
        mouse(SWT.MouseMove, 18, 6, 0);
        // From (18,2), heading toward (18,6), the typed 4 places the third corner 4 along +y; the
        // double click ends the polygon at three corners.
        type("4\r");
        mouse(SWT.MouseDoubleClick, 18, 6, 0);
        Polygon3D polygon = (Polygon3D) model.elements.getLast();
        List<Vector3> corners = polygon.vertices.stream().map(v -> ((Vector3) v).add(polygon.location)).toList();
        assertEquals(3, corners.size());
        // One corner must lie at the pick near (14,2,0), and some corner must have another corner
        // 4 above it in y.
        assertTrue(hasPoint(corners, pick(14, 2, 0)) && corners.stream().anyMatch(p -> hasPoint(corners, p.add(new Vector3(0, 4, 0)))));
    }
}
