/*
 * Represents a line segment whose start and end are stored in local coordinates and placed in the
 * world by a location plus X, Y and Z rotations in degrees. modelMatrix builds that placement. The
 * world getters, split, getShapes and toString read points through it, while transform and
 * moveVertex write changes back into the local frame. readXml and writeXml persist the local
 * points with the placement, and copies take a fresh id from the shared nextId counter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

public final class Line extends Component implements Identifiable, Rotatable {

    /**
     * Set from nextId on construction, then overwritten by readXml with the stored id.
     */
    private long id;
    public String name = "Line";
    public Vector3 location = new Vector3();
    public Vector3 start = new Vector3();
    public Vector3 end = new Vector3();
    private double rotationX = 0;
    private double rotationY = 0;
    private double rotationZ = 0;

    public Line() {
        this(nextId++);
    }

    private Line(long id) {
        this.id = id;
    }

    /**
     * The copy gets a new id but refers to the same Vector3 objects for location, start and end
     * rather than building new ones.
     */
    private Line(Line other) {
        id = nextId++;
        name = other.name;
        location = other.location;
        start = other.start;
        end = other.end;
        rotationX = other.rotationX;
        rotationY = other.rotationY;
        rotationZ = other.rotationZ;
    }

    private Line copy() {
        return new Line(this);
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

    private Matrix4 modelMatrix() {
        // Multiplies the identity by the X, Y and Z rotations (degrees converted to radians) and
        // then by the translation to location, in that order. Every world/local conversion in this
        // class uses this one matrix, so reordering it moves every stored line.
        return Matrix4.identity()
                .multiply(Matrix4.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4.translation(location));
    }

    public final Vector3 getWorldStart() {
        return modelMatrix().apply(start);
    }

    public final Vector3 getWorldEnd() {
        return modelMatrix().apply(end);
    }

    /**
     * Returns the world-space point, not the start field, so the two differ whenever location or
     * rotation move the point.
     */
    public final Vector3 getStart() {
        return getWorldStart();
    }

    public final Vector3 getEnd() {
        return getWorldEnd();
    }

    // Splits the line at the given points, ordered along the line's direction; near-zero pieces are dropped.
    public static List split(Line line, List points) {
        // With no points, the same Line object is returned in the list, not a copy.
        if (points.isEmpty()) return List.of(line);
        Vector3 direction = line.getWorldEnd().subtract(line.getWorldStart());
        // The sort key is the length of (point − world start) projected onto the direction. Points
        // are not checked to lie on the line. For a line from (0,0,0) to (10,0,0) with points
        // (7,0,0) and (3,0,0), the keys are 7 and 3, giving pieces 0→3, 3→7 and 7→10.
        List sortedPoints = CollectionUtils.sortBy(points, point -> Math.sqrt(new Vector3(((Vector3) point).subtract(line.getWorldStart())).projectOnto(direction).lengthSquared()));
        List split = new ArrayList();
        split.add(line.getWorldStart());
        split.addAll(sortedPoints);
        split.add(line.getWorldEnd());
        List results = new ArrayList();
        for (int i = 0; i < split.size() - 1; ++i) {
            Vector3 start = (Vector3) split.get(i);
            Vector3 end = (Vector3) split.get(i + 1);
            double distance = Math.sqrt(start.subtract(end).lengthSquared());
            // A piece no longer than Vector3.EPS is skipped, for example one from a point equal to
            // an endpoint, so the result can hold fewer pieces than points + 1.
            if (distance > Vector3.EPS) {
                // Each piece gets its own id and the default location and rotations, with the
                // world-space points stored as its start and end.
                Line splitLine = new Line();
                splitLine.start = start;
                splitLine.end = end;
                results.add(splitLine);
            }
        }
        return results;
    }

    @Override
    public final void transform(Matrix4 matrix) {
        // Wraps matrix between the model matrix and its inverse and applies the product to the
        // local endpoints. Location and rotations stay as they are.
        Matrix4 transform = modelMatrix()
                .multiply(matrix)
                .multiply(modelMatrix().inverse());
        this.start = transform.apply(this.start);
        this.end = transform.apply(this.end);
    }

    @Override
    public final void moveVertex(Vector3 point, Vector3 target) {
        // point is matched against the world positions of the endpoints, while target is mapped
        // into local space. If both endpoints match, both move; if neither matches, nothing
        // changes.
        Matrix4 transform = modelMatrix();
        Vector3 s = transform.inverse().apply(target);
        if (transform.apply(this.start).sameAs(point)) {
            this.start = s;
        }
        if (transform.apply(this.end).sameAs(point)) {
            this.end = s;
        }
    }

    public final void readXml(Element element) {
        // A missing attribute makes parsing throw, and fields already assigned keep their new
        // values.
        id = Long.parseLong(element.getAttributeValue("id"));
        name = element.getAttributeValue("name");
        // With several Start children the last one wins; with none, start keeps its previous
        // value. End follows the same rule.
        for (Element startElement : element.getChildren("Start")) {
            double startX = Double.parseDouble(startElement.getAttributeValue("x"));
            double startY = Double.parseDouble(startElement.getAttributeValue("y"));
            double startZ = Double.parseDouble(startElement.getAttributeValue("z"));
            start = new Vector3(startX, startY, startZ);

        }
        for (Element endElement : element.getChildren("End")) {
            double endX = Double.parseDouble(endElement.getAttributeValue("x"));
            double endY = Double.parseDouble(endElement.getAttributeValue("y"));
            double endZ = Double.parseDouble(endElement.getAttributeValue("z"));
            end = new Vector3(endX, endY, endZ);
        }
        double positionX = Double.parseDouble(element.getAttributeValue("locationX"));
        double positionY = Double.parseDouble(element.getAttributeValue("locationY"));
        double positionZ = Double.parseDouble(element.getAttributeValue("locationZ"));
        location = new Vector3(positionX, positionY, positionZ);
        rotationX = Double.parseDouble(element.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(element.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(element.getAttributeValue("rotationZ"));
    }

    public final void writeXml(Element element) {
        // Writes the local endpoints, not world positions, under the names readXml expects.
        element.setAttribute("id", String.valueOf(id));
        element.setAttribute("name", name);
        Element startElement = new Element("Start");
        startElement.setAttribute("x", String.valueOf(start.getX()));
        startElement.setAttribute("y", String.valueOf(start.getY()));
        startElement.setAttribute("z", String.valueOf(start.getZ()));
        element.addContent(startElement);
        Element endElement = new Element("End");
        endElement.setAttribute("x", String.valueOf(end.getX()));
        endElement.setAttribute("y", String.valueOf(end.getY()));
        endElement.setAttribute("z", String.valueOf(end.getZ()));
        element.addContent(endElement);
        element.setAttribute("locationX", String.valueOf(location.getX()));
        element.setAttribute("locationY", String.valueOf(location.getY()));
        element.setAttribute("locationZ", String.valueOf(location.getZ()));
        element.setAttribute("rotationX", String.valueOf(rotationX));
        element.setAttribute("rotationY", String.valueOf(rotationY));
        element.setAttribute("rotationZ", String.valueOf(rotationZ));
    }

    @Override
    public final String toString() { return String.format("[Line: %s -> %s]", getWorldStart(), getWorldEnd()); }

    @Override
    public final Component duplicate() {
        return copy();
    }

    @Override
    public final Collection getShapes() {
        // One Shape holding the two world-space endpoints, with this line as its only owner and
        // the inherited visible flag.
        return List.of(new Shape(List.of(getWorldStart(), getWorldEnd()), List.of(this), visible, false));
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
