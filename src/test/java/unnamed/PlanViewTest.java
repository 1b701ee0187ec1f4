/*
 * Tests the 2D plan canvas on a shell of its own, with the default model's first block selected.
 * The helpers turn model coordinates into screen pixels through the canvas, send mouse and key
 * events straight to its listeners, and then drain the display queue so paints happen between
 * steps. In most tests a letter is typed before the clicks that use it, and the checks read the
 * block's walls, openings and measure lines. Every test starts at scale 40 on an 800 by 600
 * canvas.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlanViewTest {
    private Shell shell;
    private ModelCanvas plan;
    private BuildingBlock block;

    @BeforeEach
    void openPlanOnTheDefaultModel() throws Exception {
        shell = new Shell(Display.getDefault());
        plan = new ModelCanvas(shell, new TaskRunner(), new Label(shell, SWT.NONE));
        plan.canvas.setBounds(0, 0, 800, 600);
        plan.scale = 40;
        shell.setSize(800, 600);
        shell.open();

        // run is never called on this MainWindow; it serves only to build the default model.
        BuildingModel model = DefaultModel.of(new MainWindow());
        block = (BuildingBlock) model.elements.get(0);
        plan.setModel(model);
        // The block is selected so the tools act on it.
        plan.setSelectedItems(Set.of(block));
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    // Sends an SWT event to the canvas at the screen position of the model point (x, y), then lets it paint
    private void send(int type, double x, double y, int button) {
        Event e = new Event();
        e.x = plan.toScreenX(x);
        e.y = plan.toScreenY(y);
        e.button = button;
        // count is the click count for a press and the number of notches for MouseWheel; the wheel
        // test passes 2 and expects two steps of 1.1, 40 × 1.1 × 1.1 = 48.4.
        e.count = button;
        // notifyListeners calls the canvas listeners directly; the loop after it handles whatever
        // they queued until readAndDispatch finds nothing left.
        plan.canvas.notifyListeners(type, e);
        while (shell.getDisplay().readAndDispatch()) ;
    }

    private void click(double x, double y) {
        // The move comes first so the canvas sees the cursor at the point before button 1 is
        // pressed and released there.
        send(SWT.MouseMove, x, y, 0);
        send(SWT.MouseDown, x, y, 1);
        send(SWT.MouseUp, x, y, 1);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            Event e = new Event();
            e.character = c;
            e.keyCode = c == '\r' ? SWT.CR : c;
            plan.canvas.notifyListeners(SWT.KeyDown, e);
        }
    }

    private static double length(Point2 a, Point2 b) {
        return Math.sqrt(b.subtract(a).lengthSquared());
    }

    private void assertClosed() {
        List<WallSegment> walls = block.exteriorWalls;
        // The outline is closed when each wall ends where the next begins, with the last wrapping
        // round to the first through (i + 1) % size.
        for (int i = 0; i < walls.size(); i++)
            assertTrue(walls.get(i).end.getPoint().nearlyEquals(walls.get((i + 1) % walls.size()).getStartVector()));
    }

    @Test
    void twoClicksDrawAnInteriorWallAndDeleteRemovesIt() {
        type("l");
        click(5, 0);
        click(5, 10);
        assertEquals(1, block.interiorWalls.size());
        WallSegment wall = block.interiorWalls.get(0);
        assertTrue(wall.getStartVector().nearlyEquals(new Point2(5, 0)) && wall.end.getPoint().nearlyEquals(new Point2(5, 10)));

        // Space is typed before the click that should select the wall, and DEL then removes it.
        type(" ");
        click(5, 5);
        assertEquals(Set.of(wall), plan.selection);
        type("\u007f");
        assertTrue(block.interiorWalls.isEmpty());
        // Deleting the interior wall must leave the four exterior walls whole.
        assertEquals(4, block.exteriorWalls.size());
        assertClosed();
    }

    @Test
    void selectAllWithNoBlockShownSelectsNothing() {
        plan.setModel(new BuildingModel());
        plan.setSelectedItems(Set.of());
        plan.selectAll();
        assertTrue(plan.selection.isEmpty());
    }

    @Test
    void aTypedLengthFixesTheLengthOfAWallAndOfAMeasureLine() {
        type("l");
        click(2, 2);
        // The cursor at (6,2) sets the direction to +x; the typed 3 then fixes the length, so the
        // wall ends at (2 + 3, 2) = (5,2).
        send(SWT.MouseMove, 6, 2, 0);
        type("3\r");
        WallSegment wall = block.interiorWalls.get(0);
        assertEquals(3.0, wall.getLength(), 1e-9);
        assertTrue(wall.end.getPoint().nearlyEquals(new Point2(5, 2)));

        plan.setTool(plan.measureLineTool);
        click(2, 4);
        send(SWT.MouseMove, 2, 8, 0);
        // The same for a measure line: the direction is +y from (2,4), and the typed 2.5 sets its
        // length.
        type("2.5\r");
        MeasureLine line = block.measureLines.get(0);
        assertEquals(2.5, length(line.start.getPoint(), line.end.getPoint()), 1e-9);
    }

    @Test
    void aWindowIsPlacedOnTheNearestWallAtTheClick() {
        plan.setTool(plan.windowPlacer);
        // A click 0.1 off the first wall; the expected 0.25 matches 2.5 along a wall 10 long.
        click(2.5, 0.1);
        List<Opening> openings = block.exteriorWalls.get(0).openings;
        assertEquals(1, openings.size());
        assertEquals(0.25, openings.get(0).position, 1e-9);
        assertEquals(OpeningType.WINDOW, openings.get(0).type);
    }

    @Test
    void insertingAndRemovingAVertexChangesTheOutlineAndKeepsItClosed() {
        type("a");
        send(SWT.MouseMove, 5, 0, 0);
        send(SWT.MouseDown, 5, 0, 1);
        send(SWT.MouseMove, 5, -2, 0);
        // Dragging from (5,0), on the first wall, to (5,-2) is expected to add a vertex there: 4
        // walls become 5, and the second wall starts at the dropped point.
        send(SWT.MouseUp, 5, -2, 1);
        assertEquals(5, block.exteriorWalls.size());
        assertTrue(block.exteriorWalls.get(1).getStartVector().nearlyEquals(new Point2(5, -2)));
        assertClosed();

        type("r");
        click(5, -2);
        assertEquals(4, block.exteriorWalls.size());
        // Removing that vertex is expected to give the first wall back its end at (10,0).
        assertTrue(block.exteriorWalls.get(0).end.getPoint().nearlyEquals(new Point2(10, 0)));
        assertClosed();
    }

    @Test
    void paintingTheBackgroundImageLeavesNoImageUndisposed() throws InterruptedException {
        List<Error> leaks = new CopyOnWriteArrayList<>();
        // The handler gets an Error for each SWT resource that is garbage-collected without being
        // disposed; a CopyOnWriteArrayList lets reports come from any thread.
        Resource.setNonDisposeHandler(leaks::add);
        // A 4 by 4 direct-colour image at 24 bits, with separate red, green and blue masks.
        block.backgroundImage = new ImageData(4, 4, 24, new PaletteData(0xff0000, 0xff00, 0xff));
        block.backgroundImageWidth = 4;
        // Five repaints, each drained fully, so an image made on every paint would be made five
        // times.
        for (int i = 0; i < 5; i++) {
            plan.canvas.redraw();
            while (shell.getDisplay().readAndDispatch()) ;
        }
        // Up to ten rounds of GC with 50 ms waits give the collector time to report any undisposed
        // image; the loop stops at the first report.
        for (int i = 0; i < 10 && leaks.isEmpty(); i++) {
            System.gc();
            Thread.sleep(50);
        }
        // The handler is cleared before the assertion, so it does not outlive this test.
        Resource.setNonDisposeHandler(null);
        assertTrue(leaks.isEmpty());
    }

    @Test
    void theWheelZoomsAboutTheCursorAndTheMiddleButtonPans() {
        // The pixel under model point (3,4) is taken before the zoom, to check that it still maps
        // to (3,4), within 0.05, afterwards.
        int x = plan.toScreenX(3), y = plan.toScreenY(4);
        send(SWT.MouseWheel, 3, 4, 2);
        assertEquals(40 * 1.1 * 1.1, plan.scale, 1e-9);
        assertEquals(3, plan.toModelX(x), 0.05);
        assertEquals(4, plan.toModelY(y), 0.05);

        int x4 = plan.toScreenX(4);
        // A middle-button press at (3,4) followed by a move to the pixel where x = 4 was before
        // the pan; the pan should bring model x = 3 under that pixel, within one pixel.
        send(SWT.MouseDown, 3, 4, 2);
        send(SWT.MouseMove, 4, 4, 0);
        assertEquals(x4, plan.toScreenX(3), 1);
    }
}
