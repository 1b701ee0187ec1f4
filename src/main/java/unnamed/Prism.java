/*
 * Models an extruded solid: a base polygon in local coordinates pushed along its own normal by
 * height, and placed in the world by a location and three rotation angles in degrees.
 * buildTransform links the methods. getSurfaces uses it to build the base, top and side faces, and
 * moveVertexInPlane and shiftEdges map world input back through its inverse before changing the
 * base and height. toFaceSet and toProfile turn the prism into other element kinds, and readXml
 * and writeXml store it as XML.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

public final class Prism extends BuildingElement implements Identifiable, Rotatable {
    private long serial;

    public String name;
    public Vector3 location;
    public double rotationX;
    public double rotationY;
    public double rotationZ;
    public double height;
    /**
     * Raw list of Vector3 in local coordinates; the normal used by the editing methods and by
     * getSurfaces is computed from it, and moveVertexInPlane, shiftEdges and toProfile read
     * element 0, so they need a non-empty base.
     */
    public List baseVertices;

    public Prism() {
        this(nextId ++);
    }

    private Prism(long serial) {
        name = "Prism";

        location = new Vector3();
        rotationX = 0;
        rotationY = 0;
        rotationZ = 0;

        height = 2;
        baseVertices = new ArrayList();

        this.serial = serial;
    }

    /**
     * Takes a fresh id and copies the base list into a new ArrayList; the Vector3 objects and
     * location are shared references.
     */
    private Prism(Prism other) {
        serial = nextId ++;

        name = other.name;

        baseVertices = new ArrayList(other.baseVertices);
        location = other.location;
        rotationX = other.rotationX;
        rotationY = other.rotationY;
        rotationZ = other.rotationZ;
        height = other.height;
    }

    public Prism duplicate() {
        return new Prism(this);
    }

    @Override
    public long getId() {
        return serial;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Vector3 getLocation() {
        return location;
    }

    @Override
    public void setLocation(Vector3 location) {
        this.location = location;
    }

    @Override
    public double getRotationX() {
        return rotationX;
    }

    @Override
    public void setRotationX(double rotationX) {
        this.rotationX = rotationX;
    }

    @Override
    public double getRotationY() {
        return rotationY;
    }

    @Override
    public void setRotationY(double rotationY) {
        this.rotationY = rotationY;
    }

    @Override
    public double getRotationZ() {
        return rotationZ;
    }

    @Override
    public void setRotationZ(double rotationZ) {
        this.rotationZ = rotationZ;
    }

    private Matrix4 buildTransform() {
        return Matrix4.identity()
                .multiply(Matrix4.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4.translation(location));
    }

    @Override
    public void applyTransform(Matrix4 t) {
        Matrix4 local = buildTransform();
        Matrix4 combined = local.multiply(t).multiply(local.inverse());

        baseVertices = CollectionUtil.<Vector3, Vector3>map(baseVertices, v -> combined.apply(v));
        // Height is re-derived as the z of the point (0, 0, height) after the combined transform,
        // so a transform that doubles z turns a height of 3 into 6.
        height = combined.apply(new Vector3(0, 0, height)).z();
    }

    @Override
    public void moveVertexInPlane(Vector3 point, Vector3 target) {
        Matrix4 t = buildTransform();
        Vector3 localTarget = t.inverse().apply(target);
        // The normal and plane are taken before any vertex moves, so both passes below project
        // onto the original base plane.
        Vector3 baseNormal = PolygonUtils.computeNormal(baseVertices);
        Plane p = new Plane((Vector3) baseVertices.get(0), baseNormal);

        baseVertices = CollectionUtil.<Vector3, Vector3>map(baseVertices, v -> {
            if (t.apply(v).approxEquals(point)) {
                return p.project(localTarget);
            }

            return v;
        });

        // The second pass looks for a vertex at the world point offset by -height along the base
        // normal, and moves it to the same offset of the local target, projected onto the base
        // plane.
        baseVertices = CollectionUtil.<Vector3, Vector3>map(baseVertices, v -> {
            if (t.apply(v).approxEquals(point.add(baseNormal.multiply(-height)))) {
                return p.project(localTarget.add(baseNormal.multiply(-height)));
            }

            return v;
        });
    }

    @Override
    public void shiftEdges(List points, Vector3 by) {
        Matrix4 t = buildTransform();
        Matrix4 inv = t.inverse();

        // Translation cancels in this difference, leaving the shift as a direction in local axes.
        Vector3 delta = inv.apply(by).subtract(inv.apply(new Vector3(0, 0, 0)));

        Vector3 bn = PolygonUtils.computeNormal(baseVertices);
        Plane p = new Plane((Vector3) baseVertices.get(0), bn);

        // baseMatch tells whether any given point hits a base vertex; topMatch tells whether any
        // point hits a top vertex, found by offsetting each base vertex by height along the normal
        // before transforming. Both are computed before the base changes.
        boolean baseMatch = CollectionUtil.<Vector3>anyMatch(baseVertices, v -> CollectionUtil.<Vector3>anyMatch(points, pnt -> t.apply(v).approxEquals(pnt)));
        boolean topMatch = CollectionUtil.<Vector3>anyMatch(baseVertices, v -> CollectionUtil.<Vector3>anyMatch(points, pnt -> t.apply(v.add(bn.multiply(height))).approxEquals(pnt)));

        baseVertices = CollectionUtil.<Vector3, Vector3>map(baseVertices, v -> {
            if (CollectionUtil.<Vector3>anyMatch(points, pnt -> t.apply(v).approxEquals(pnt))) {
                // Matched base vertices move by delta projected back onto the base plane, so only
                // the in-plane part of the shift reshapes the outline.
                return p.project(v.add(delta));
            }

            return v;
        });

        // Height changes only when exactly one of base and top was hit; h is delta's length along
        // the normal, signed by the dot product. With normal (0,0,1), delta (1,0,2) and height 3,
        // a base hit moves matched vertices by (1,0,0), lowers height to 1 and raises every base
        // vertex by 2, so the top stays at the same level.
        if ((baseMatch && !topMatch) || (!baseMatch && topMatch)) {
            double h = Math.sqrt(delta.projectOnto(bn).lengthSquared());

            if (delta.dot(bn) < 0) {
                h = -h;
            }

            if (topMatch) {
                height += h;
            } else {
                height -= h;

                baseVertices = CollectionUtil.<Vector3, Vector3>map(baseVertices, v -> v.add(delta.projectOnto(bn)));
            }
        }
    }

    public Mesh toFaceSet() {
        Mesh fs = new Mesh();
        // Each face from getSurfaces, in world coordinates, becomes one point list, so an n-sided
        // base gives n + 2 faces.
        fs.faces = CollectionUtil.<Shape, List>map(getSurfaces(), l -> l.getPoints());

        return fs;
    }

    public BuildingBlock toProfile() {
        BuildingBlock p = new BuildingBlock();
        // Drops z from each local base vertex and instead raises the profile's location by the
        // first vertex's z; rotations are not passed on.
        p.setExteriorPoints(CollectionUtil.<Vector3, Point2>map(baseVertices, v -> new Point2(v.x(), v.y())));
        p.location = location.add(new Vector3(0, 0, ((Vector3) baseVertices.get(0)).z()));
        p.setHeight(height);

        return p;
    }

    /**
     * Vertices are read from Base/Vertices; id, name, location, rotations and height are required
     * attributes, and a missing one makes parsing throw.
     */
    public void readXml(Element prop) {
        serial = Long.parseLong(prop.getAttributeValue("id"));
        name = prop.getAttributeValue("name");

        Element base = prop.getChild("Base");
        Element vertices = base.getChild("Vertices");
        List list = new ArrayList();

        for (Element child : vertices.getChildren("Vertex")) {
            double x = Double.parseDouble(child.getAttributeValue("x"));
            double y = Double.parseDouble(child.getAttributeValue("y"));
            double z = Double.parseDouble(child.getAttributeValue("z"));

            list.add(new Vector3(x, y, z));
        }

        baseVertices = list;

        double x = Double.parseDouble(prop.getAttributeValue("locationX"));
        double y = Double.parseDouble(prop.getAttributeValue("locationY"));
        double z = Double.parseDouble(prop.getAttributeValue("locationZ"));

        location = new Vector3(x, y, z);
        rotationX = Double.parseDouble(prop.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(prop.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(prop.getAttributeValue("rotationZ"));
        height = Double.parseDouble(prop.getAttributeValue("height"));
    }

    public void writeXml(Element prop) {
        prop.setAttribute("id", String.valueOf(serial));
        prop.setAttribute("name", name);

        Element base = new Element("Base");

        Element baseVertices = new Element("Vertices");

        for (Vector3 v : (List<Vector3>) this.baseVertices) {
            Element vertex = new Element("Vertex");

            vertex.setAttribute("x", String.valueOf(v.x()));
            vertex.setAttribute("y", String.valueOf(v.y()));
            vertex.setAttribute("z", String.valueOf(v.z()));

            baseVertices.addContent(vertex);
        }

        base.addContent(baseVertices);

        prop.addContent(base);

        prop.setAttribute("locationX", String.valueOf(location.x()));
        prop.setAttribute("locationY", String.valueOf(location.y()));
        prop.setAttribute("locationZ", String.valueOf(location.z()));

        prop.setAttribute("rotationX", String.valueOf(rotationX));
        prop.setAttribute("rotationY", String.valueOf(rotationY));
        prop.setAttribute("rotationZ", String.valueOf(rotationZ));

        prop.setAttribute("height", String.valueOf(height));
    }

    @Override
    public BuildingElement copy() {
        return duplicate();
    }

    /**
     * The top ring is the base mapped through t combined with a translation of height along the
     * world-space base normal. Faces are the base, then the top in reverse order so its winding
     * opposes the base, then one quad per base edge in the order top i, top i+1, base i+1, base i;
     * a triangular base gives five faces.
     */
    @Override
    public Collection getSurfaces() {
        Matrix4 t = buildTransform();

        List bnc = CollectionUtil.<Vector3, Vector3>map(baseVertices, t::apply);

        Matrix4 t2 = t.multiply(Matrix4.translation(PolygonUtils.computeNormal(bnc).multiply(height)));

        List btnc = CollectionUtil.<Vector3, Vector3>map(baseVertices, t2::apply);

        List faces = new ArrayList();
        faces.add(new Shape(bnc, List.of(this), visible, false));
        faces.add(new Shape(CollectionUtil.reversed(btnc), List.of(this), visible, false));

        for (int i = 0; i < bnc.size(); i ++) {
            List vs = List.of(btnc.get(i), btnc.get((i + 1) % bnc.size()), bnc.get((i + 1) % bnc.size()), bnc.get(i));
            faces.add(new Shape(vs, List.of(this), visible, false));
        }

        return faces;
    }

    @Override
    public Object clone() {
        return duplicate();
    }
}
