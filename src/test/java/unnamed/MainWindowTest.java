/*
 * Each test drives the full application: it logs in through the real dialog, fires menu items the
 * way a click does, and then reads the model, the 3D view, the surface view, the building tree and
 * the undo history through the controller. MainWindow's private fields are read and set by
 * reflection to reach its shell, its controller and its current file. Every step that touches
 * widgets runs on the UI thread through run, which waits on Display.syncCall. The order is fixed:
 * one HTTP server starts before all tests, the default Display is disposed before any window
 * exists, and each test ends with File > Exit and a join.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import liveenergy.LiveEnergyServer;

// Starts the program on its own SWT thread, logs in through the login dialog and works through the menus
class MainWindowTest {
    private static final int SHAPES = 6; // the shapes of the default block in the 3D view
    private static HttpServer server;
    /**
     * The thread that runs MainWindow.run and so becomes the UI thread; exit joins it, so a test
     * starts only after the previous window has closed.
     */
    private Thread thread;
    /**
     * Made by MainWindow.run on that thread and taken from the shell; run and the login lookup
     * post their work to it.
     */
    private Display display;
    private Shell shell;
    private MainWindow window;
    /**
     * Read by reflection only after the menu bar is enabled.
     */
    private ModelEditor c;
    /**
     * The cast makes the tests rely on the default model's first element being a BuildingBlock.
     */
    private BuildingBlock block;
    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards; only the save
     * test writes into it.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before all tests, and the dispose must come before the first MainWindow is made.
     */
    @BeforeAll
    static void startServer() throws IOException {
        server = LiveEnergyServer.start(8085); // the serviceUrl of modeller.properties
        Display.getDefault().dispose(); // MainWindow.run() makes its own Display, and SWT on GTK allows one at a time
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to end.
        server.stop(0);
    }

    @BeforeEach
    void startAndLogIn() throws Exception {
        window = new MainWindow();
        // run is joined after Exit, so it needs a thread of its own, separate from the test
        // thread.
        thread = new Thread(window::run);
        thread.start();
        // The shell field is filled on the other thread some time after start; until reads it by
        // reflection and keeps polling while it is still null.
        shell = until(() -> (Shell) field("shell").get(window));
        display = shell.getDisplay();
        // Shells may only be read on the UI thread, so the search by title goes through syncCall;
        // it returns null, and until keeps waiting, until the dialog is open.
        Shell login = until(() -> display.syncCall(() -> Arrays.stream(display.getShells()).filter(s -> s.getText().equals("Log in")).findFirst().orElse(null)));
        run(() -> {
            // The first two text fields, in the depth-first order controls returns, are taken as
            // user name and password.
            List<Text> fields = controls(login, Text.class);
            fields.get(0).setText("demo");
            fields.get(1).setText("demo");
            controls(login, Button.class).get(0).setSelection(false); // Remember Me
            // A Selection event on the default button acts as a press of it.
            login.getDefaultButton().notifyListeners(SWT.Selection, new Event());
        });
        // The enabled menu bar is the sign the test waits for before it reads the controller and
        // the model.
        until(() -> display.syncCall(() -> shell.getMenuBar().getEnabled()));
        c = (ModelEditor) field("controller").get(window);
        block = (BuildingBlock) c.model.elements.get(0);
    }

    @AfterEach
    void exit() throws Exception {
        // Exit goes through the menu like a user's choice; join then waits for run to return, so
        // the next test's Display is made only after this one is gone.
        run(() -> menu("File", "Exit"));
        thread.join();
    }

    @Test
    void newEmptiesTheModelTheViewsAndTheHistory() throws Exception {
        run(() -> {
            block.setHeight(3);
            // The change is recorded so the history holds a second state before New.
            c.recordState();
            menu("File", "New");
            assertTrue(c.model.elements.isEmpty());
            assertTrue(c.view.selection.shapes.isEmpty());
            // After New, the first top-level tree item is expected to have no children.
            assertEquals(0, c.buildingTree.treePanel.tree.tree.getItem(0).getItemCount());
            // The undo stack is expected to hold just one state, so the height change can no
            // longer be undone.
            assertEquals(1, c.history.undoStack.size());
        });
    }

    @Test
    void saveThenOpenBringsTheModelBackIntoTheViews() throws Exception {
        // The file is read back below through GZIPInputStream, so Save is expected to write it
        // gzip-compressed.
        File file = dir.resolve("model.mod2").toFile();
        field("currentFile").set(window, file); // as after Save As
        run(() -> {
            // 3.5 differs from the default height, so the check after reading shows that the value
            // came from the file.
            block.setHeight(3.5);
            menu("File", "Save");
            // New empties the model, so anything that follows can only come from the saved file.
            menu("File", "New");
            // what Open does with the file its FileDialog gives (the GTK dialog can't be driven from here)
            try (var in = new GZIPInputStream(new FileInputStream(file))) {
                c.model.readFrom(in);
            }
            // The surface view is loaded and the state recorded before the checks, so the tree and
            // the 3D view are read as they stand after these calls.
            c.gbxmlView.load(c.model);
            c.recordState();
            assertEquals(3.5, ((BuildingBlock) c.model.elements.get(0)).height);
            assertEquals(1, c.buildingTree.treePanel.tree.tree.getItem(0).getItemCount());
            // The reloaded block is expected to give the 3D view its SHAPES shapes again.
            assertEquals(SHAPES, c.view.selection.shapes.size());
        });
    }

    @Test
    void refreshGbXmlExportsSpacesSurfacesOpeningsAndTheLibrary() throws Exception {
        run(() -> {
            // A window on the first exterior wall, so the export should carry exactly one Opening.
            block.exteriorWalls.get(0).addOpening(new Opening(0.5, 1.0, 1.0, 1.2, OpeningType.WINDOW));
            // A Construction added straight to the library checks that library content is copied
            // into the export.
            c.model.library.addContent(new Element("Construction", GbXmlFactory.ns).setAttribute("id", "con1"));
            menu("File", "Refresh gbXML");
            // Export writes this text to the chosen .xml file
            Element gbxml = XmlUtils.parseXml(c.gbxmlView.toXml()).getRootElement();
            Namespace ns = gbxml.getNamespace();
            Element campus = gbxml.getChild("Campus", ns);
            assertEquals(1, campus.getChild("Building", ns).getChildren("Space", ns).size());
            // Six surfaces for the single block.
            assertEquals(6, campus.getChildren("Surface", ns).size());
            assertEquals(1, campus.getChildren("Surface", ns).stream().mapToInt(e -> e.getChildren("Opening", ns).size()).sum());
            assertEquals("con1", gbxml.getChild("Construction", ns).getAttributeValue("id"));
            // Seven shapes in the surface view, which the test expects to be the six surfaces and
            // the one opening.
            assertEquals(7, c.gbxmlView.surfaceView.selection.shapes.size());
        });
    }

    @Test
    void importOfGbXmlAndObjReplacesTheModel() throws Exception {
        run(() -> {
            // The refresh makes toXml return the document of the current model, which the import
            // below reads.
            menu("File", "Refresh gbXML");
            Element gbxml = XmlUtils.parseXml(c.gbxmlView.toXml()).getRootElement();
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            // The OBJ is written from the model before it is cleared, so the second import below
            // can read it back.
            new ObjWriter(c.model).write(obj); // Export to .obj

            // what Import does with the .xml, then with the .obj file its FileDialog gives
            c.model.clear();
            // The parsed surfaces replace the block, and the library is rebuilt from the same
            // document.
            c.model.setBlocks(GbxmlSurfaces.parseSurfaces(gbxml));
            c.model.library = GbxmlSurfaces.buildLibrary(gbxml);
            // Both imports are followed by exportGbXml and recordState before the views are
            // checked.
            c.exportGbXml();
            c.recordState();
            // Six Polygon3D elements are expected, one for each exported surface.
            assertEquals(6, c.model.elements.stream().filter(e -> e instanceof Polygon3D).count());
            assertEquals(6, c.buildingTree.treePanel.tree.tree.getItem(0).getItemCount());
            assertEquals(6, c.gbxmlView.surfaceView.selection.shapes.size());

            // Cleared again so the OBJ import replaces the gbXML result instead of adding to it.
            c.model.clear();
            new ObjReader(c.model).read(new ByteArrayInputStream(obj.toByteArray()));
            c.exportGbXml();
            c.recordState();
            assertTrue(c.model.elements.get(0) instanceof Mesh);
            // The Mesh read from the OBJ is expected to show as SHAPES shapes again, like the
            // block it was written from.
            assertEquals(SHAPES, c.view.selection.shapes.size());
        });
    }

    @Test
    void undoAndRedoStepThroughTheRecordedStates() throws Exception {
        run(() -> {
            block.setHeight(3);
            c.recordState();
            menu("Edit", "Undo");
            // Undo is expected to give back 2.4, the height the block had before the recorded
            // change.
            assertEquals(2.4, ((BuildingBlock) c.model.elements.get(0)).height);
            menu("Edit", "Redo");
            assertEquals(3, ((BuildingBlock) c.model.elements.get(0)).height);
        });
    }

    @Test
    void cutCopyPasteBlocksIn3DAndInteriorWallsInThePlan() throws Exception {
        run(() -> {
            // The 3D view is focused here and the plan tab is selected before the wall half, so
            // each half runs its Edit commands with its own view active.
            c.view.setFocus();
            c.markSelected(Set.of(block));
            menu("Edit", "Copy");
            // Two pastes of one copy make two new blocks, and the identity check shows each paste
            // makes its own object.
            menu("Edit", "Paste");
            menu("Edit", "Paste");
            assertEquals(3, c.model.elements.size());
            assertTrue(c.model.elements.get(1) instanceof BuildingBlock);
            assertTrue(c.model.elements.get(1) != c.model.elements.get(2));
            c.markSelected(Set.of(block));
            // Cutting the original block leaves the two pasted ones: 3 - 1 = 2.
            menu("Edit", "Cut");
            assertEquals(2, c.model.elements.size());
            assertEquals(2, c.buildingTree.treePanel.tree.tree.getItem(0).getItemCount());
            menu("Edit", "Undo");
            assertEquals(3, c.model.elements.size());
            menu("Edit", "Redo");
            assertEquals(2, c.model.elements.size());
            // After redo the first element is a pasted copy, not the original block.
            assertTrue(block != c.model.elements.get(0));

            BuildingBlock other = (BuildingBlock) c.model.elements.get(0);
            // A wall from (5,0) to (5,10) gives the plan view something to select and copy.
            other.interiorWalls.add(new WallSegment(new Point2(5, 0), new Point2(5, 10)));
            CTabFolder tabs = controls(shell, CTabFolder.class).get(0);
            tabs.setSelection(1); // Plan View
            // setSelection alone does not notify the folder's Selection listeners in SWT, so the
            // event is sent by hand to make the tab switch take effect.
            tabs.notifyListeners(SWT.Selection, new Event());
            c.planView.setSelectedItems(Set.of(other));
            menu("Edit", "Select All");
            menu("Edit", "Copy");
            menu("Edit", "Paste");
            assertEquals(2, other.interiorWalls.size());
            // The pasted wall is expected to be offset by (1,1), its start moving from (5,0) to
            // (6,1), so it does not lie on the copied wall.
            assertTrue(other.interiorWalls.get(1).getStartVector().nearlyEquals(new Point2(6, 1)));
            menu("Edit", "Cut");
            // Cut takes one wall away: 2 - 1 = 1.
            assertEquals(1, other.interiorWalls.size());
        });
    }

    @Test
    void hideAndShowTheSelectedItems() throws Exception {
        run(() -> {
            c.markSelected(Set.of(block));
            menu("Edit", "Hide");
            assertFalse(block.visible);
            menu("Edit", "Show");
            assertTrue(block.visible);
        });
    }

    @Test
    void invertSelectionAndSelectAllIn3D() throws Exception {
        run(() -> {
            BuildingBlock other = new BuildingBlock(block);
            // Moved 20 along x, so the copy stands apart from the original.
            other.location = new Vector3(20, 0, 0);
            c.model.add(other);
            c.recordState();
            c.markSelected(Set.of(block));
            menu("Edit", "Invert Selection");
            // With only block selected, inverting is expected to leave only other selected, in the
            // controller and in the tree alike.
            assertEquals(List.of(other), blocks(c.selectedItems()));
            assertEquals(List.of(other), blocks(c.buildingTree.treePanel.getSelectedObjects()));
            menu("Edit", "Select All");
            // Select All is expected to list block and then other, in model order.
            assertEquals(List.of(block, other), blocks(c.selectedItems()));
        });
    }

    @Test
    void viewPresetsTurnBothCamerasAndPerspectiveEndsThem() throws Exception {
        run(() -> {
            // Each preset must turn the camera of the 3D view and the camera of the surface view
            // alike.
            Camera[] cameras = {c.view.camera, c.gbxmlView.surfaceView.camera};
            // Each preset name maps to the position Vector3.toString should print inside brackets;
            // for example, Left puts the camera 300 out along negative x.
            Map<String, String> presets = Map.of("Left", "-300.0, 0.0, 0.0", "Right", "300.0, 0.0, 0.0",
                    "Plan", "0.0, 0.0, 300.0", "Front", "0.0, -300.0, 0.0", "Back", "0.0, 300.0, 0.0");
            presets.forEach((preset, position) -> {
                menu("View", "Orthogonal " + preset);
                for (Camera camera : cameras) {
                    assertTrue(camera.orthographic);
                    assertEquals("[" + position + "]", camera.position.toString());
                }
            });
            menu("View", "Perspective");
            // Perspective is expected to turn orthographic off for both cameras.
            assertFalse(cameras[0].orthographic || cameras[1].orthographic);
        });
    }

    private static List<Object> blocks(Set<?> items) {
        // The cast to Object makes the result a List<Object>, which assertEquals compares element
        // by element, in the set's iteration order, with List.of(...).
        return items.stream().filter(i -> i instanceof BuildingBlock).map(i -> (Object) i).toList();
    }

    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields that MainWindow itself declares, including private
        // ones; setAccessible allows get and set on them.
        Field field = MainWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Fires the menu item with that label (without '&' and accelerator text) as a click does
    private void menu(String menu, String label) {
        // The top-level menu is found by its label first, then the item in its drop-down.
        MenuItem item = item(item(shell.getMenuBar().getItems(), menu).getMenu().getItems(), label);
        // A disabled item fails the test with its label as the message instead of firing.
        assertTrue(item.isEnabled(), label);
        item.notifyListeners(SWT.Selection, new Event());
    }

    private static MenuItem item(MenuItem[] items, String label) {
        // Mnemonic '&' signs and everything from the tab onward are dropped, so "&Save\tCtrl+S"
        // compares as "Save"; orElseThrow fails the test when nothing matches.
        return Arrays.stream(items).filter(i -> i.getText().replace("&", "").split("\t")[0].equals(label)).findFirst().orElseThrow();
    }

    /**
     * Depth-first in child order, so index 0 is the first match found in the tree; a matching
     * Composite is added and then searched as well.
     */
    private static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) result.add(type.cast(child));
            if (child instanceof Composite composite) result.addAll(controls(composite, type));
        }
        return result;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so a test body can do IO and
     * reflection inside run.
     */
    interface Step {
        void run() throws Exception;
    }

    // Runs the step on the SWT thread, as a user's action runs
    private void run(Step step) throws Exception {
        // syncCall waits for the step and rethrows what it throws on the test thread, so a failed
        // assertion on the UI thread fails the test; the null is there only because the callable
        // must return a value.
        display.syncCall(() -> {
            step.run();
            return null;
        });
    }

    // Polls until the value is there (not null, not false)
    private static <T> T until(SwtCallable<T, Exception> value) throws Exception {
        // Tries every 50 ms for up to 20 seconds; the sleep is the loop's update step, so it runs
        // after each failed try.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T result = value.call();
            // Boolean.FALSE counts as not yet there, so a Boolean condition can be awaited; any
            // other non-null value, even 0, ends the wait.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
        }
        throw new AssertionError("timed out");
    }
}
