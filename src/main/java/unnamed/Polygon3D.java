/*
 * Models a flat polygon element whose vertices are stored in local coordinates and placed in the
 * world by a location and three rotation angles in degrees, with optional gbXML metadata.
 * buildTransform turns location and rotations into one matrix. getWorldVertices and getSurfaces
 * map local vertices out through it, while moveVertexInPlane and shiftEdges map world-space input
 * back in through its inverse before changing vertices. toPrism can turn a four-sided right-angled
 * outline into a Prism, and readXml and writeXml store the same fields as XML attributes and child
 * elements.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

public final class Polygon3D extends BuildingElement implements Identifiable, Rotatable {
    private long serial;

    public String name;

    public Vector3 location;
    public double rotationX,
            rotationY,
            rotationZ;

    /**
     * Raw list of Vector3 in local coordinates; the editing methods reassign it to a freshly
     * mapped list rather than changing it in place, and moveVertexInPlane reads element 0, so it
     * needs at least one vertex.
     */
    public List vertices;

    // gbXML-related fields
    public String gbxmlId;
    public String gbxmlType;
    public String label, notes;
    public String gbxmlParentSurface;
    /**
     * Null when the read XML had no GbxmlSpaces element and an empty list when it had one without
     * Space children; writeXml keeps that difference.
     */
    public List<String> gbxmlSpaces;

    public Polygon3D() {
        this(nextId ++);
    }

    private Polygon3D(long serial) {
        name = "Polygon";

        location = new Vector3();
        rotationX = 0;
        rotationY = 0;
        rotationZ = 0;

        vertices = new ArrayList();

        this.serial = serial;
    }

    /**
     * The vertex list is copied into a new ArrayList, so adding or removing vertices on the copy
     * leaves the source list alone, but the Vector3 objects and location are shared references;
     * the gbXML fields, label and notes are not copied and stay null.
     */
    private Polygon3D(Polygon3D other) {
        serial = nextId ++;

        name = other.name;

        vertices = new ArrayList(other.vertices);
        location = other.location;
        rotationX = other.rotationX;
        rotationY = other.rotationY;
        rotationZ = other.rotationZ;
    }

    public Polygon3D duplicate() {
        return new Polygon3D(this);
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

    @Override
    public void applyTransform(Matrix4 t) {
        Matrix4 local = buildTransform();
        // Conjugates t by the element's own transform (local, then t, then the inverse of local)
        // and applies the result to the stored vertices, so the change lands in the vertices while
        // the location and rotation fields stay as they are.
        Matrix4 combined = local.multiply(t).multiply(local.inverse());

        vertices = CollectionUtil.<Vector3, Vector3>map(vertices, v -> combined.apply(v));
    }

    @Override
    public void moveVertexInPlane(Vector3 point, Vector3 target) {
        Matrix4 t = buildTransform();
        // The target arrives in world space and is mapped back to local coordinates so it can be
        // projected onto the local plane.
        Vector3 localTarget = t.inverse().apply(target);
        // The plane passes through the first local vertex with the polygon's normal, so a moved
        // vertex stays coplanar with the rest; each vertex whose world position approximately
        // matches point is moved, not only the first.
        Plane p = new Plane((Vector3) vertices.get(0), PolygonUtils.computeNormal(vertices));

        vertices = CollectionUtil.<Vector3, Vector3>map(vertices, v -> {
            if (t.apply(v).approxEquals(point)) {
                return p.project(localTarget);
            }

            return v;
        });
    }

    @Override
    public void shiftEdges(List points, Vector3 by) {
        Matrix4 t = buildTransform();
        Matrix4 inv = t.inverse();

        // Mapping both by and the origin through the inverse and subtracting cancels the
        // translation part, leaving only the shift's direction and length in local axes; under a
        // pure translation, delta equals by.
        Vector3 delta = inv.apply(by).subtract(inv.apply(new Vector3(0, 0, 0)));

        List contained = CollectionUtil.<Vector3>filter(vertices, v -> CollectionUtil.<Vector3>anyMatch(points, p -> t.apply(v).approxEquals(p)));

        vertices = CollectionUtil.<Vector3, Vector3>map(vertices, v -> {
            if (contained.contains(v)) {
                return v.add(delta);
            }

            return v;
        });
    }

    /**
     * Multiplies the X, Y and Z rotations, converted from degrees to radians, and then the
     * location translation in that order; every world-space conversion in this class goes through
     * this matrix.
     */
    private Matrix4 buildTransform() {
        return Matrix4.identity()
                .multiply(Matrix4.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4.translation(location));
    }

    public List<Vector3> getWorldVertices() {
        Matrix4 t = buildTransform();

        return CollectionUtil.<Vector3, Vector3>map(vertices, t::apply);
    }

    /**
     * Returns this polygon itself unless it has exactly four vertices and every pair of
     * consecutive edges has an absolute dot product of at most 0.0001; the edges are not
     * normalised, so that tolerance applies to length times length rather than to the angle.
     */
    public BuildingElement toPrism(double height) {
        boolean rectangular = false;

        if (vertices.size() == 4) {
            rectangular = true;

            for (int i = 0; i < vertices.size(); i ++) {
                Vector3 v1 = (Vector3) vertices.get(i);
                Vector3 v2 = (Vector3) vertices.get((i + 1) % vertices.size());
                Vector3 v3 = (Vector3) vertices.get((i + 2) % vertices.size());

                if (Math.abs(v2.subtract(v1).dot(v3.subtract(v2))) > 0.0001) {
                    rectangular = false;

                    break;
                }
            }
        }

        if (!rectangular) {
            return this;
        }

        // Edge lengths come from local vertices, but the base points come from world vertices: the
        // shorter of the first two edges becomes the base edge and the longer one the prism
        // height. For a 2 by 5 rectangle, d1 = 2 and d2 = 5, so world vertices 0 and 1 are taken
        // and the height is 5; when d1 equals d2, vertices 1 and 2 are used.
        List wv = getWorldVertices();
        double d1 = Math.sqrt(((Vector3) vertices.get(1)).subtract((Vector3) vertices.get(0)).lengthSquared());
        double d2 = Math.sqrt(((Vector3) vertices.get(2)).subtract((Vector3) vertices.get(1)).lengthSquared());
        List bv = new ArrayList();

        if (d1 < d2) {
            bv.addAll(wv.subList(0, 2));
        } else {
            bv.addAll(wv.subList(1, 3));
        }

        // The normal is flipped whenever its z is positive, and the two base points are reversed
        // along with it.
        Vector3 normal = PolygonUtils.computeNormal(wv);

        if (normal.z() > 0) {
            normal = normal.multiply(-1);
            Collections.reverse(bv);
        }

        // third base point: midpoint of the chosen edge, moved along the normal by the given height
        bv.add(((Vector3) bv.get(0)).add((Vector3) bv.get(1)).multiply(0.5).add(normal.multiply(-height)));

        // The prism keeps its default location and zero rotations, so its base points are already
        // world coordinates, and the height argument becomes the depth of the triangular base
        // rather than the prism's height.
        Prism b = new Prism();
        b.baseVertices = bv;
        b.height = Math.max(d1, d2);

        return b;
    }

    public void readXml(Element prop) {
        // Id, name, location and rotation attributes and the Vertices child are required: a
        // missing number makes parsing throw, and a missing Vertices element fails at getChildren.
        // The gbXML fields, label and notes fall back to null.
        serial = Long.parseLong(prop.getAttributeValue("id"));
        name = prop.getAttributeValue("name");

        Element vertices = prop.getChild("Vertices");
        List list = new ArrayList();

        for (Element child : vertices.getChildren("Vertex")) {
            double x = Double.parseDouble(child.getAttributeValue("x"));
            double y = Double.parseDouble(child.getAttributeValue("y"));
            double z = Double.parseDouble(child.getAttributeValue("z"));

            list.add(new Vector3(x, y, z));
        }

        this.vertices = list;

        double x = Double.parseDouble(prop.getAttributeValue("locationX"));
        double y = Double.parseDouble(prop.getAttributeValue("locationY"));
        double z = Double.parseDouble(prop.getAttributeValue("locationZ"));

        location = new Vector3(x, y, z);
        rotationX = Double.parseDouble(prop.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(prop.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(prop.getAttributeValue("rotationZ"));

        gbxmlId = prop.getChildText("GbxmlId");
        gbxmlType = prop.getChildText("GbxmlType");

        gbxmlParentSurface = prop.getChildText("GbxmlParentSurface");
        label = prop.getAttributeValue("label");
        notes = prop.getAttributeValue("notes");

        Element gbxmlSpacesElem = prop.getChild("GbxmlSpaces");

        if (gbxmlSpacesElem != null) {
            List gbxmlSpacesList = new ArrayList();

            for (Element spaceElem : gbxmlSpacesElem.getChildren("Space")) {
                gbxmlSpacesList.add(spaceElem.getText());
            }

            gbxmlSpaces = gbxmlSpacesList;
        } else {
            gbxmlSpaces = null;
        }
    }

    /**
     * Writes the same names readXml reads, adding optional attributes and elements only for
     * non-null fields, so reading back restores them as null; String.valueOf on a double gives
     * text that Double.parseDouble turns back into the same value.
     */
    public void writeXml(Element prop) {
        prop.setAttribute("id", String.valueOf(serial));
        prop.setAttribute("name", name);

        Element baseVertices = new Element("Vertices");

        for (Vector3 v : (List<Vector3>) vertices) {
            Element vertex = new Element("Vertex");

            vertex.setAttribute("x", String.valueOf(v.x()));
            vertex.setAttribute("y", String.valueOf(v.y()));
            vertex.setAttribute("z", String.valueOf(v.z()));

            baseVertices.addContent(vertex);
        }

        prop.addContent(baseVertices);

        prop.setAttribute("locationX", String.valueOf(location.x()));
        prop.setAttribute("locationY", String.valueOf(location.y()));
        prop.setAttribute("locationZ", String.valueOf(location.z()));

        prop.setAttribute("rotationX", String.valueOf(rotationX));
        prop.setAttribute("rotationY", String.valueOf(rotationY));
        prop.setAttribute("rotationZ", String.valueOf(rotationZ));

        if (label != null) {
            prop.setAttribute("label", label);
        }

        if (notes != null) {
            prop.setAttribute("notes", notes);
        }

        if (gbxmlId != null) {
            Element gbxmlIdElem = new Element("GbxmlId");
            gbxmlIdElem.setText(gbxmlId);

            prop.addContent(gbxmlIdElem);
        }

        if (gbxmlType != null) {
            Element gbxmlTypeElem = new Element("GbxmlType");
            gbxmlTypeElem.setText(gbxmlType);

            prop.addContent(gbxmlTypeElem);
        }

        if (gbxmlParentSurface != null) {
            Element gbxmlParentSurfaceElem = new Element("GbxmlParentSurface");
            gbxmlParentSurfaceElem.setText(gbxmlParentSurface);

            prop.addContent(gbxmlParentSurfaceElem);
        }

        if (gbxmlSpaces != null) {
            Element gbxmlSpacesElem = new Element("GbxmlSpaces");

            for (String gbxmlSpace : gbxmlSpaces) {
                Element gbxmlSpaceElem = new Element("Space");
                gbxmlSpaceElem.setText(gbxmlSpace);

                gbxmlSpacesElem.addContent(gbxmlSpaceElem);
            }

            prop.addContent(gbxmlSpacesElem);
        }
    }

    @Override
    public BuildingElement copy() {
        return duplicate();
    }

    @Override
    public Collection getSurfaces() {
        Matrix4 t = buildTransform();

        // Builds a single Shape from the world-space vertices, owned by this polygon and marked
        // highlighted; it is recomputed on each call.
        Shape l = new Shape(CollectionUtil.<Vector3, Vector3>map(vertices, t::apply), List.of(this), visible, false);
        l.highlighted = true;

        return List.of(l);
    }

    @Override
    public Object clone() {
        return duplicate();
    }
}
