/*
 * Checks the gbXML export geometry, gbXML import and library building, and a round trip through
 * OBJ writing and reading. convert runs the export steps in a fixed order: convertSpace for each
 * model element, then createInteriorSurfaces, convertSurfaces and addOpeningsAndShades. These
 * steps share maps of components to surfaces and to openings. The map of surfaces to spaces comes
 * from the caller, so a test can read which spaces each surface touches. block and polygon build
 * the input shapes: a 10 by 10 block 2.4 high, and an axis-aligned rectangle in a plane y =
 * constant.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class GbxmlTest {

    private static BuildingBlock block(double x0) {
        BuildingBlock b = new BuildingBlock();
        b.setHeight(2.4);
        // Corners run (x0,0), (x0+10,0), (x0+10,10), (x0,10); blocks at x0 = 0 and x0 = 10 share
        // the edge x = 10.
        b.setExteriorPoints(List.of(new Point2(x0, 0), new Point2(x0 + 10, 0), new Point2(x0 + 10, 10), new Point2(x0, 10)));
        return b;
    }

    private static Polygon3D polygon(double y, double x0, double x1, double z0, double z1) {
        Polygon3D p = new Polygon3D();
        // The rectangle spans x0 to x1 and z0 to z1 in the plane y, with the vertices in that
        // corner order.
        p.vertices = new ArrayList<>(List.of(new Vector3(x0, y, z0), new Vector3(x1, y, z0), new Vector3(x1, y, z1), new Vector3(x0, y, z1)));
        return p;
    }

    // The conversion steps of ModelEditor.exportGbXml
    private static ModelItem convert(BuildingModel model, BiMultiMap<Surface, Space> spaces) {
        GbXmlConverter g = new GbXmlConverter();
        // Each step after the loop receives the maps that the earlier steps filled.
        BiMultiMap<Component, Surface> surfaces = new BiMultiMap<>();
        BiMultiMap<Component, GbxmlOpening> openings = new BiMultiMap<>();
        ModelItem building = new ModelItem("gModeller2 Export", "");
        for (Component c : model.elements) {
            g.convertSpace(c, building, surfaces, spaces);
        }
        g.createInteriorSurfaces(surfaces, spaces);
        g.convertSurfaces(model, building, surfaces, spaces, openings);
        g.addOpeningsAndShades(model, surfaces, openings, spaces, building);
        return building;
    }

    private static List<String> types(List<?> items) {
        // A Surface gives its type and anything else is cast to GbxmlOpening; String.valueOf turns
        // the type into its name.
        return items.stream().map(i -> String.valueOf(i instanceof Surface s ? s.type : ((GbxmlOpening) i).type)).toList();
    }

    @Test
    void theDefaultBlockGivesOneSpaceWithFloorRoofFourWallsAndTheWallsOpenings() {
        BuildingModel model = new BuildingModel();
        BuildingBlock block = block(0);
        // The expected points at the assert below put this opening at x 4.5 to 5.5 and z 1.0 to
        // 2.2 on the wall y = 0.
        block.exteriorWalls.get(0).addOpening(new Opening(0.5, 1.0, 1.0, 1.2, OpeningType.WINDOW));
        model.add(block);
        model.add(polygon(0, 2, 3, 1, 2));     // inside the wall y = 0: a window
        model.add(polygon(0, 7, 8, 0, 2));     // on the wall's bottom edge: a door
        model.add(polygon(-0.05, 2, 3, 1, 2)); // parallel to the wall but not in it: a shade
        ModelItem building = convert(model, new BiMultiMap<>());

        assertEquals(1, building.spaces.size());
        Space space = (Space) building.spaces.get(0);
        // One floor, one roof and one wall for each of the block's four edges.
        assertEquals(List.of("SlabOnGrade", "Roof", "ExteriorWall", "ExteriorWall", "ExteriorWall", "ExteriorWall"), types(space.surfaceList()));
        // Picks the ExteriorWall whose points all lie at y = 0, the wall along the block's first
        // edge.
        Surface wall = space.surfaceList().stream().filter(s -> s.getPoints().stream().allMatch(p -> p.y() == 0) && s.type == SurfaceType.ExteriorWall).findFirst().get();
        // The block's own opening and the polygon inside the wall both become OperableWindow. The
        // polygon starting at z = 0 on the wall's bottom edge becomes a door.
        assertEquals(List.of("OperableWindow", "OperableWindow", "NonSlidingDoor"), types(wall.openings));
        assertEquals("[[4.5, 0.0, 1.0], [5.5, 0.0, 1.0], [5.5, 0.0, 2.2], [4.5, 0.0, 2.2]]",
                String.valueOf(wall.openings.get(0).getPoints().stream().map(Hit::point).toList()));
        // The polygon 0.05 off the wall plane belongs to no wall, so it becomes the building's
        // only shade.
        assertEquals(List.of("Shade"), types(building.shades));
    }

    @Test
    void twoBlocksSharingAWallGiveOneInteriorWallAdjacentToBothSpaces() {
        BuildingModel model = new BuildingModel();
        model.add(block(0));
        model.add(block(10));
        BiMultiMap<Surface, Space> spaces = new BiMultiMap<>();
        ModelItem building = convert(model, spaces);

        assertEquals(2, building.spaces.size());
        List<Surface> interior = ((List<Space>) building.spaces).stream().flatMap(s -> s.surfaces.stream())
                .filter(s -> s.type == SurfaceType.InteriorWall).distinct().toList();
        assertEquals(1, interior.size());
        // Both spaces are adjacent to that one interior wall, as recorded in the caller's map.
        assertEquals(Set.copyOf(building.spaces), spaces.valuesOf(interior.get(0)));
        ((List<Space>) building.spaces).forEach(s -> assertEquals(6, s.surfaces.size()));
    }

    /**
     * Takes coordinates in triples; a length that is not a multiple of 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String loop(double... c) {
        StringBuilder s = new StringBuilder("<PlanarGeometry><PolyLoop>");
        for (int i = 0; i < c.length; i += 3) {
            // Concatenating doubles writes them as "0.0" and the like, which is the form the
            // parsed vertices print in.
            s.append("<CartesianPoint><Coordinate>" + c[i] + "</Coordinate><Coordinate>" + c[i + 1] + "</Coordinate><Coordinate>" + c[i + 2] + "</Coordinate></CartesianPoint>");
        }
        return s + "</PolyLoop></PlanarGeometry>";
    }

    @Test
    void aGbXmlFileGivesSurfacesWithOpeningsAndALibrary() throws Exception {
        // A single 4 by 3 wall s1 in the plane y = 0, with a 1 by 1 FixedWindow o1 inside it, plus
        // one definition each of Construction, Material, WindowType and Layer.
        Element root = XmlUtils.parseXml("<gbXML xmlns=\"http://www.gbxml.org/schema\"><Campus id=\"c\">"
                + "<Surface id=\"s1\" surfaceType=\"ExteriorWall\" constructionIdRef=\"con1\"><AdjacentSpaceId spaceIdRef=\"sp1\"/>"
                + loop(0, 0, 0, 4, 0, 0, 4, 0, 3, 0, 0, 3)
                + "<Opening id=\"o1\" openingType=\"FixedWindow\">" + loop(1, 0, 1, 2, 0, 1, 2, 0, 2, 1, 0, 2) + "</Opening></Surface></Campus>"
                + "<Construction id=\"con1\"/><Material id=\"m1\"><Name>Brick</Name></Material><WindowType id=\"w1\"/><Layer id=\"l1\"/></gbXML>").getRootElement();

        // Surfaces and openings come back as Polygon3D items in one list, the surface before its
        // opening.
        List<Polygon3D> polygons = GbxmlSurfaces.parseSurfaces(root);
        assertEquals(2, polygons.size());
        Polygon3D surface = polygons.get(0);
        Polygon3D opening = polygons.get(1);
        assertEquals(List.of("s1", "ExteriorWall", "con1", "[sp1]", "[[0.0, 0.0, 0.0], [4.0, 0.0, 0.0], [4.0, 0.0, 3.0], [0.0, 0.0, 3.0]]"),
                List.of(surface.gbxmlId, surface.gbxmlType, surface.label, surface.gbxmlSpaces.toString(), surface.vertices.toString()));
        // The opening carries its parent surface's id, its construction ref as label, and its
        // adjacent spaces.
        assertEquals(List.of("o1", "FixedWindow", "s1", "con1", "[sp1]"),
                List.of(opening.gbxmlId, opening.gbxmlType, opening.gbxmlParentSurface, opening.label, opening.gbxmlSpaces.toString()));
        // An element with no gbXML content is rejected with an IOException.
        assertThrows(IOException.class, () -> GbxmlSurfaces.parseSurfaces(new Element("Model")));

        Element library = GbxmlSurfaces.buildLibrary(root);
        assertEquals(List.of("Construction", "Material", "WindowType", "Layer"), library.getChildren().stream().map(Element::getName).toList());
        // Construction and WindowType have no Name child in the input and come back named by their
        // ids; the Material keeps "Brick".
        assertEquals(List.of("con1", "Brick", "w1"), library.getChildren().subList(0, 3).stream().map(e -> e.getChildText("Name", e.getNamespace())).toList());

        // imported surfaces export again as a space with the surface and its opening
        BuildingModel model = new BuildingModel();
        // Imported polygons go through the same export steps, and the surface keeps its
        // construction ref, its opening's type and four points.
        model.setBlocks(polygons);
        Space space = (Space) convert(model, new BiMultiMap<>()).spaces.get(0);
        Element exported = GbXmlFactory.toElement(space.surfaceList().get(0)).element;
        assertEquals("con1", exported.getAttributeValue("constructionIdRef"));
        assertEquals("FixedWindow", exported.getChild("Opening", exported.getNamespace()).getAttributeValue("openingType"));
        assertEquals(4, GbxmlSurfaces.parsePoints(exported).size());
    }

    @Test
    void objWriteThenReadGivesTheSameFaces() throws Exception {
        BuildingModel model = new BuildingModel();
        model.add(block(0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the model as OBJ text into memory and reads it into a second model.
        new ObjWriter(model).write(out);
        BuildingModel read = new BuildingModel();
        new ObjReader(read).read(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(1, read.elements.size());
        // The reader builds one Mesh whose faces print the same as the block's shapes.
        assertEquals(model.elements.get(0).getShapes().stream().map(p -> p.getPoints().toString()).toList(),
                ((List<List>) ((Mesh) read.elements.get(0)).faces).stream().map(List::toString).toList());
    }

    @Test
    void objGroupsBecomeMeshes() throws Exception {
        // The first face uses absolute v/vt/vn indices 1, 2 and 3. The second uses negative OBJ
        // indices that count back from the last vertex: -4, -2 and -1 are vertices 1, 3 and 4,
        // that is (0,0,0), (1,1,0) and (0,1,0); "//" leaves out the texture index.
        String obj = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvn 0 0 1\ng first\nf 1/1/1 2/1/1 3/1/1\ng second\nf -4//1 -2//1 -1//1\n";
        BuildingModel model = new BuildingModel();
        new ObjReader(model).read(new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)));

        // Each "g" line starts a new mesh named after its group.
        assertEquals(List.of("first", "second"), model.elements.stream().map(Component::getName).toList());
        assertEquals("[[[0.0, 0.0, 0.0], [1.0, 0.0, 0.0], [1.0, 1.0, 0.0]]]", ((Mesh) model.elements.get(0)).faces.toString());
        assertEquals("[[[0.0, 0.0, 0.0], [1.0, 1.0, 0.0], [0.0, 1.0, 0.0]]]", ((Mesh) model.elements.get(1)).faces.toString());
    }
}
