/*
 * Tests BuildingModel persistence, duplication, undo, removal and geometry against the default
 * model from DefaultModel. JUnit builds a new instance for each test method, so each test starts
 * from a fresh default model whose first element is the block it edits. The save and open helpers
 * push the model through gzip streams in memory, and the round-trip test demands that the re-saved
 * bytes match exactly. The geometry test traces one window and one interior wall through shape
 * generation, member splitting and room creation.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class BuildingModelTest {
    private final BuildingModel model;
    private final BuildingBlock block;

    BuildingModelTest() throws Exception {
        model = DefaultModel.of(new MainWindow());
        block = (BuildingBlock) model.elements.get(0);
    }

    private static byte[] save(BuildingModel model) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream before toByteArray writes its trailer; without that the bytes
        // are incomplete and cannot be read back.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            model.write(out);
        }
        return bytes.toByteArray();
    }

    private static void open(BuildingModel model, byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            model.readFrom(in);
        }
    }

    /**
     * Lines lie in the z = 0 plane.
     */
    private static Line line(double x1, double y1, double x2, double y2) {
        Line line = new Line();
        line.start = new Vector3(x1, y1, 0);
        line.end = new Vector3(x2, y2, 0);
        return line;
    }

    @Test
    void mod2FileBringsBackTheWholeModel() throws IOException {
        // The first argument is the position that is checked after reading.
        block.exteriorWalls.get(1).addOpening(new Opening(0.25, 1, 1, 1.2, OpeningType.WINDOW));
        Floor group = new Floor();
        group.setChildren(List.of(line(0, 0, 1, 1)));
        group.location = new Vector3(1, 2, 3);
        Polygon3D shade = new Polygon3D();
        shade.label = "con-1";
        shade.setVisible(false);
        // A group holding a line and a hidden, labelled polygon follow the block, so element order
        // and both kinds get checked.
        model.addAll(List.of(group, shade));
        model.units = Units.IP;
        model.library.addContent(new Element("Construction", model.library.getNamespace()).setAttribute("id", "con-1"));
        model.document = new Document(new Element("gbXML", model.library.getNamespace()));
        model.idMap.put(block, "Surface-1");

        byte[] file = save(model);
        BuildingModel read = new BuildingModel();
        // Resets the shared id counter before reading; the check near the end confirms that
        // reading pushes it past the loaded polygon's id.
        Component.nextId = 1;
        open(read, file);

        // Saving what was read must reproduce the file byte for byte, so anything that is written
        // but not read back fails here.
        assertArrayEquals(file, save(read));
        assertEquals(List.of(BuildingBlock.class, Floor.class, Polygon3D.class), read.elements.stream().map(Object::getClass).toList());
        BuildingBlock b = (BuildingBlock) read.elements.get(0);
        assertEquals(block.getId(), b.getId());
        assertEquals(2.4, b.height);
        // The default block's four exterior start points have x values 0, 10, 10 and 0.
        assertEquals(List.of(0.0, 10.0, 10.0, 0.0), b.getExteriorStartPoints().stream().map(p -> p.coords[0]).toList());
        Opening window = b.exteriorWalls.get(1).openings.get(0);
        assertEquals(OpeningType.WINDOW, window.type);
        assertEquals(0.25, window.position);
        Floor g = (Floor) read.elements.get(1);
        assertEquals(3.0, g.location.z());
        assertEquals(1.0, ((Line) g.children.get(0)).end.x());
        Polygon3D p = (Polygon3D) read.elements.get(2);
        assertEquals("con-1", p.label);
        assertFalse(p.visible);
        assertEquals(Units.IP, read.units);
        // IP units report the label ft.
        assertEquals("ft", read.getUnitLabel());
        XMLOutputter xml = new XMLOutputter();
        // The libraries are compared as serialized XML, since jdom2 elements are not compared by
        // content.
        assertEquals(xml.outputString(model.library), xml.outputString(read.library));
        assertEquals("gbXML", read.document.getRootElement().getName());
        assertEquals(Set.of("Surface-1"), read.idMap.valuesOf(b));
        assertTrue(Component.nextId > p.getId());

        // clear empties the elements and leaves an empty gbXML library.
        read.clear();
        assertTrue(read.elements.isEmpty());
        assertEquals("gbXML", read.library.getName());
        assertEquals(0, read.library.getChildren().size());
    }

    @Test
    void duplicateKeepsNameRotationAndBackgroundImage() {
        // Rotation 30 changes the block's points, so matching point strings show that the copy
        // carries the rotation.
        block.name = "Office";
        block.setRotationZ(30);
        block.backgroundImageBytes = new byte[] {1, 2, 3};
        block.backgroundImageWidth = 12;
        BuildingBlock copy = (BuildingBlock) block.duplicate();
        assertEquals("Office", copy.getName());
        assertEquals(block.getShapes().iterator().next().getPoints().toString(), copy.getShapes().iterator().next().getPoints().toString());
        // Compared by content, so the copy's array need only hold the same bytes.
        assertArrayEquals(block.backgroundImageBytes, copy.backgroundImageBytes);
        assertEquals(12.0, copy.backgroundImageWidth);
    }

    @Test
    void undoAndRedoRestoreSnapshots() {
        UndoHistory history = new UndoHistory(model);
        // Two snapshots after reset give two undo entries.
        history.reset();
        block.setHeight(3);
        history.snapshot("Height");
        history.snapshot("Height");
        assertEquals(2, history.undoStack.size());

        // Manual undo: the newest entry moves to the redo stack and the one before it is restored,
        // which brings back the height 2.4 from before setHeight.
        history.redoStack.add(history.undoStack.removeLast());
        history.restoreState(history.undoStack.getLast());
        assertEquals(2.4, ((BuildingBlock) model.elements.get(0)).height);
        // A snapshot labelled "Undo State" leaves the pending redo entry in place.
        history.snapshot("Undo State");
        assertEquals(1, history.redoStack.size());

        // Manual redo restores the height 3 and keeps the block's id.
        UndoState redo = history.redoStack.removeLast();
        history.restoreState(redo);
        history.undoStack.add(redo);
        assertEquals(3.0, ((BuildingBlock) model.elements.get(0)).height);
        assertEquals(block.getId(), ((BuildingBlock) model.elements.get(0)).getId());
    }

    @Test
    void removeTakesOpeningsOffWallsAndChildrenOutOfGroups() {
        Opening door = new Opening(0.5, 1, 0, 2, OpeningType.DOOR);
        block.exteriorWalls.get(0).addOpening(door);
        Line line = line(0, 0, 1, 0);
        Prism prism = new Prism();
        Floor group = new Floor();
        group.setChildren(List.of(line, prism));
        model.add(group);

        // Removing a door and a line takes the door off its wall and the line out of its group;
        // the top-level list and the group's prism stay.
        model.remove(Set.of(door, line));

        assertTrue(block.exteriorWalls.get(0).openings.isEmpty());
        assertEquals(List.of(block, group), model.elements);
        assertEquals(List.of(prism), group.children);
    }

    @Test
    void blockDrawsWallsOpeningsAndSplitsIntoRooms() {
        block.exteriorWalls.get(0).addOpening(new Opening(0.25, 1, 1, 1, OpeningType.WINDOW));
        // An interior wall at x = 5, crossing the block from y 0 to y 10.
        block.interiorWalls.add(new WallSegment(new Point2(5, 0), new Point2(5, 10)));

        List<Shape> shapes = new ArrayList<>(block.getShapes());
        assertEquals(1 + 4 + 1 + 2, shapes.size());
        Shape window = shapes.stream().filter(s -> s.highlighted).findFirst().orElseThrow();
        // The window is the one highlighted shape; its corners, as (x, z) pairs, span x 2 to 3 and
        // z 1 to 2.
        assertEquals(List.of(List.of(2.0, 1.0), List.of(3.0, 1.0), List.of(3.0, 2.0), List.of(2.0, 2.0)),
                window.getPoints().stream().map(v -> List.of(v.x(), v.z())).toList());

        // The interior wall splits the walls it meets, taking four exterior walls to six. The
        // window's position 0.25 becomes 0.5, as 2.5 along a 10-long wall is halfway along a
        // 5-long one.
        MemberSplitter.splitAll(block);
        assertEquals(6, block.exteriorWalls.size());
        assertEquals(0.5, block.exteriorWalls.get(0).openings.get(0).position);
        List<Prism> rooms = block.createRooms();
        assertEquals(2, rooms.size());
        for (Prism room : rooms) {
            // Each room is half of the 10 by 10 footprint, so 50, at the block height of 2.4.
            assertEquals(50.0, PolygonUtils.computeArea(new ArrayList<>(room.baseVertices)), 1e-9);
            assertEquals(2.4, room.height);
        }

        Line cut = line(1, -1, 1, 1);
        // The cut at x = 1 splits the first line at (1, 0) and is itself split there, into y −1..0
        // and y 0..1. The third line misses it, giving 2 + 2 + 1 = 5 lines.
        List<Line> lines = MemberSplitter.splitAgainstPlate(List.of(line(0, 0, 2, 0), cut, line(3, 0, 4, 0)), cut);
        // The filter keeps only the vertical pieces of the cut.
        assertEquals(List.of(-1.0, 0.0, 0.0, 1.0), lines.stream().filter(l -> l.start.x() == 1 && l.end.x() == 1).flatMap(l -> List.of(l.start.y(), l.end.y()).stream()).toList());
        assertEquals(5, lines.size());
    }
}
