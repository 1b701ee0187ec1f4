/*
 * Represents a polygon mesh whose faces are lists of Vector3 in local coordinates, placed in the
 * world by a location and X, Y, Z rotations in degrees through modelMatrix. Vertex edits
 * (moveVertex, shiftFaces) take world positions, convert them into the local frame, and split a
 * face with Subdivider when the edit leaves it non-planar. mergeVertices inserts shared vertices
 * into edges, getShapes exports one world-space Shape per face, and readXml and writeXml persist
 * faces and placement.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

public final class Mesh extends Component implements Identifiable, Rotatable {

    private long id;
    public String name = "Mesh";
    public Vector3 location = new Vector3();
    public double rotationX = 0;
    public double rotationY = 0;
    public double rotationZ = 0;
    /**
     * Each inner list is one face's vertex loop; the last vertex connects back to the first.
     */
    public List<List> faces = new ArrayList();

    public Mesh() {
        this(nextId++);
    }

    private Mesh(long id) {
        this.id = id;
    }

    /**
     * Each face list is rebuilt, but the copy still refers to the same Vector3 vertices and
     * location.
     */
    public Mesh(Mesh other) {
        id = nextId++;
        name = other.name;
        location = other.location;
        rotationX = other.rotationX;
        rotationY = other.rotationY;
        rotationZ = other.rotationZ;
        faces = CollectionUtils.map(other.faces,
                face -> new ArrayList((Collection) face));
    }

    // Inserts into each face edge the vertices of the mesh that lie on that edge, ordered from the edge's start.
    public final void mergeVertices() {
        // Distinct vertices are keyed on exact x, y, z values, so points that differ slightly both
        // stay in the list.
        final List allVertices = CollectionUtils.distinctBy(CollectionUtils.flatMap(faces,
                polygon -> (Collection) (List) polygon), vertex -> List.of(((Vector3) vertex).x, ((Vector3) vertex).y, ((Vector3) vertex).z));
        faces = CollectionUtils.map(faces,
                polygon -> {
                    final List vertices = polygon;
                    final List newVertices = new ArrayList();
                    for (int i = 0; i < vertices.size(); ++i) {
                        final Vector3 currentVertex = (Vector3) vertices.get(i);
                        // The modulo wraps the last vertex back to index 0 so the closing edge is
                        // also checked. An empty face yields an empty face.
                        final Vector3 nextVertex = (Vector3) vertices.get(((i + 1) % vertices.size()));
                        final List verticesOnEdge = new ArrayList();
                        for (Vector3 vertex : (List<Vector3>) allVertices) {
                            if (vertex.closeTo(currentVertex, 0.1)) continue;
                            if (vertex.closeTo(nextVertex, 0.1)) continue;
                            // Compares v − current with next − v. For edge (0,0,0)→(2,0,0), v =
                            // (1,0,0) gives (1,0,0) twice and is kept, while v = (3,0,0) gives
                            // (3,0,0) and (−1,0,0) and is skipped. Vertices within 0.1 of either
                            // endpoint were already excluded.
                            if (!vertex.subtract(currentVertex).sameDirection(nextVertex.subtract(vertex))) continue;
                            verticesOnEdge.add(vertex);
                        }
                        final List sortedEdgeVertices = CollectionUtils.sortBy(verticesOnEdge, point -> Math.sqrt(((Vector3) point).subtract(currentVertex).lengthSquared()));
                        // Only the edge's start vertex is added here; its end is added as the next
                        // edge's start, so no vertex is duplicated.
                        newVertices.add(currentVertex);
                        newVertices.addAll(sortedEdgeVertices);
                    }
                    return newVertices;
                });
    }

    @Override
    public final void moveVertex(Vector3 point, Vector3 target) {
        // Both the matched point and the target are mapped into local space, because faces are
        // stored there.
        final Vector3 s = modelMatrix().inverse().apply(target);
        final Vector3 p = modelMatrix().inverse().apply(point);
        final List newPolygons = new ArrayList();
        for (List vertices : faces) {
            final List shiftedFace = shiftFace(vertices, p, s);
            // A face that stays planar after the move is kept whole. Otherwise the original face
            // is subdivided and the move is applied to each sub-face, which is added without
            // another planarity check.
            if (isPlanar(shiftedFace)) {
                newPolygons.add(shiftedFace);
                continue;
            }
            for (List face : (List<List>) new Subdivider().subdivide(vertices, List.of())) {
                newPolygons.add(shiftFace(face, p, s));
            }
        }
        faces = newPolygons;
    }

    @Override
    public final void shiftFaces(List vertices, Vector3 shift) {
        final Matrix4 transform = modelMatrix();
        final Matrix4 inversed = transform.inverse();
        // Subtracting the mapped origin removes the translation part of the inverse, so only
        // rotation applies to the displacement. A world shift of (1,0,0) with no rotation gives
        // local (1,0,0) whatever the location.
        final Vector3 s = inversed.apply(shift).subtract(inversed.apply(new Vector3(0, 0, 0)));
        final List shiftedFaces = new ArrayList();
        for (List face : faces) {
            // Picks the face's vertices whose world position matches any of the given world
            // vertices; only these move.
            final List shiftedVertices = CollectionUtils.filter(face, f -> CollectionUtils.anyMatch(vertices, v -> transform.apply((Vector3) f).sameAs((Vector3) v)));
            List shiftedFace = CollectionUtils.map(face, vertex -> {
                if (shiftedVertices.contains(vertex)) {
                    return ((Vector3) vertex).add(s);
                } else {
                    return (Vector3) vertex;
                }
            });
            if (isPlanar(shiftedFace)) {
                shiftedFaces.add(shiftedFace);
            } else {
                // The unshifted face is subdivided, and each sub-face repeats the same selection
                // and shift.
                for (List subFace : (List<List>) new Subdivider().subdivide(face, List.of())) {
                    final List subShiftedVertices = CollectionUtils.filter(subFace, f -> CollectionUtils.anyMatch(vertices, v -> transform.apply((Vector3) f).sameAs((Vector3) v)));
                    List subShiftedFace = CollectionUtils.map(subFace, vertex -> {
                        if (subShiftedVertices.contains(vertex)) {
                            return ((Vector3) vertex).add(s);
                        } else {
                            return (Vector3) vertex;
                        }
                    });
                    shiftedFaces.add(subShiftedFace);
                }
            }
        }
        faces = shiftedFaces;
    }

    private static boolean isPlanar(List vertices) {
        // Takes a plane through the first vertex, with the normal from PolygonUtils, and requires
        // every vertex to lie within 0.001 of it. An empty list fails at get(0).
        final Plane plane = new Plane((Vector3) vertices.get(0), PolygonUtils.computeNormal(vertices));
        return CollectionUtils.allMatch(vertices, v -> plane.distanceTo((Vector3) v) < 0.001);
    }

    private static List shiftFace(List face, Vector3 from, Vector3 to) {
        return CollectionUtils.map(face, vertex -> {
            // Every vertex matching from is replaced, so duplicate matches in one face all move
            // together.
            if (((Vector3) vertex).sameAs(from)) return to;
            else return (Vector3) vertex;
        });
    }

    private Matrix4 modelMatrix() {
        return Matrix4.identity()
                .multiply(Matrix4.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4.translation(location));
    }

    private Mesh copy() {
        return new Mesh(this);
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Vector3 getLocation() {
        return location;
    }

    @Override
    public final void setLocation(Vector3 location) {
        this.location = location;
    }

    @Override
    public final double getRotationX() {
        return rotationX;
    }

    @Override
    public final void setRotationX(double rotationX) {
        this.rotationX = rotationX;
    }

    @Override
    public final double getRotationY() {
        return rotationY;
    }

    @Override
    public final void setRotationY(double rotationY) {
        this.rotationY = rotationY;
    }

    @Override
    public final double getRotationZ() {
        return rotationZ;
    }

    @Override
    public final void setRotationZ(double rotationZ) {
        this.rotationZ = rotationZ;
    }

    @Override
    public final void transform(Matrix4 matrix) {
        // The same model-matrix sandwich as Line.transform, applied to every vertex of every face.
        // Location and rotations are unchanged.
        final Matrix4 transform = modelMatrix()
                .multiply(matrix)
                .multiply(modelMatrix().inverse());
        faces = CollectionUtils.map(faces, polygon -> {
            return CollectionUtils.map(polygon, vertex -> transform.apply((Vector3) vertex));
        });
    }

    public final void readXml(Element element) {
        id = Long.parseLong(element.getAttributeValue("id"));
        name = element.getAttributeValue("name");
        final List faces = new ArrayList();
        // Faces are collected into a new list and assigned only after all parse, so a bad vertex
        // keeps the old faces, though id and name have already changed. A missing Faces element
        // makes getChild return null and throws.
        for (Element face : element.getChild("Faces").getChildren("Face")) {
            final List vertices = new ArrayList();
            for (Element vertex : face.getChild("Vertices").getChildren("Vertex")) {
                final double positionX = Double.parseDouble(vertex.getAttributeValue("x"));
                final double positionY = Double.parseDouble(vertex.getAttributeValue("y"));
                final double positionZ = Double.parseDouble(vertex.getAttributeValue("z"));
                vertices.add(new Vector3(positionX, positionY, positionZ));
            }
            faces.add(vertices);
        }
        this.faces = faces;
        double positionX = Double.parseDouble(element.getAttributeValue("locationX"));
        double positionY = Double.parseDouble(element.getAttributeValue("locationY"));
        double positionZ = Double.parseDouble(element.getAttributeValue("locationZ"));
        location = new Vector3(positionX, positionY, positionZ);
        rotationX = Double.parseDouble(element.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(element.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(element.getAttributeValue("rotationZ"));
    }

    public final void writeXml(Element element) {
        element.setAttribute("id", String.valueOf(id));
        element.setAttribute("name", name);
        // Writes the local vertices in the Faces/Face/Vertices/Vertex nesting that readXml reads
        // back.
        Element facesElement = new Element("Faces");
        for (List face : faces) {
            Element faceElement = new Element("Face");
            Element verticesElement = new Element("Vertices");
            for (Vector3 vertex : (List<Vector3>) face) {
                Element vertexElement = new Element("Vertex");
                vertexElement.setAttribute("x", String.valueOf(vertex.getX()));
                vertexElement.setAttribute("y", String.valueOf(vertex.getY()));
                vertexElement.setAttribute("z", String.valueOf(vertex.getZ()));
                verticesElement.addContent(vertexElement);
            }
            faceElement.addContent(verticesElement);
            facesElement.addContent(faceElement);
        }
        element.addContent(facesElement);
        element.setAttribute("locationX", String.valueOf(location.getX()));
        element.setAttribute("locationY", String.valueOf(location.getY()));
        element.setAttribute("locationZ", String.valueOf(location.getZ()));
        element.setAttribute("rotationX", String.valueOf(rotationX));
        element.setAttribute("rotationY", String.valueOf(rotationY));
        element.setAttribute("rotationZ", String.valueOf(rotationZ));
    }

    @Override
    public final Component duplicate() {
        return copy();
    }

    @Override
    public final Collection getShapes() {
        // Computed once and applied to every vertex, giving one world-space Shape per face, each
        // owned by this mesh.
        final Matrix4 transformation = modelMatrix();
        return CollectionUtils.map(faces,
                vertices -> {
                    return new Shape(CollectionUtils.map(vertices, vertex -> transformation.apply((Vector3) vertex)), List.of(this), visible, false);
                });
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
