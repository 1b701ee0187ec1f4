/*
 * Builds gbXML Surface elements in the gbXML namespace through ElementBuilder. toElement writes
 * the surface's id, its type and an optional construction reference, then its geometry as a
 * PolyLoop, then one Opening per opening with that opening's own optional references and PolyLoop.
 * polyLoopElement serves both surfaces and openings, turning each point into a CartesianPoint with
 * three Coordinate children in x, y, z order.
 */
package unnamed;

public final class GbXmlFactory {
    public static final String ns = "http://www.gbxml.org/schema";
    public static final String nsPrefixed = "http://www.building-model.example/";

    public static ElementBuilder polyLoopElement(Face p) {
        ElementBuilder polyLoop = new ElementBuilder("PolyLoop", ns);
        for (Hit point : p.getPoints()) {
            polyLoop.withChild(new ElementBuilder("CartesianPoint", ns).withChildren(
                    new ElementBuilder("Coordinate", ns).withDoubleText(point.x()),
                    new ElementBuilder("Coordinate", ns).withDoubleText(point.y()),
                    new ElementBuilder("Coordinate", ns).withDoubleText(point.z())));
        }
        return polyLoop;
    }

    public static ElementBuilder toElement(Surface s) {
        ElementBuilder surface = new ElementBuilder("Surface", ns).withAttribute("id", s.name)
                .withAttribute("surfaceType", s.type.toString());
        // Null references are left out entirely rather than written empty.
        if (s.constructionId != null) {
            surface.withAttribute("constructionIdRef", s.constructionId);
        }
        surface.withChild(new ElementBuilder("PlanarGeometry", ns).withChild(polyLoopElement(s)));
        for (GbxmlOpening o : s.openings) {
            ElementBuilder opening = new ElementBuilder("Opening", ns).withAttribute("id", o.name)
                    .withAttribute("openingType", o.type.toString());
            if (o.constructionId != null) {
                opening.withAttribute("constructionIdRef", o.constructionId);
            }
            if (o.windowTypeId != null) {
                opening.withAttribute("windowTypeIdRef", o.windowTypeId);
            }
            // Each opening is appended after the surface's PlanarGeometry, with its own geometry
            // nested inside it.
            surface.withChild(opening.withChild(new ElementBuilder("PlanarGeometry", ns).withChild(polyLoopElement(o))));
        }
        return surface;
    }
}
