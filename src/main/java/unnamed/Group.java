/*
 * Holds child components in its own local frame, placed in the world by a location and by X, Y and
 * Z rotations in degrees. modelMatrix maps local coordinates to world ones; transform, movePoint
 * and moveFace convert world-space edits into the local frame before passing them to each child,
 * and getShapes maps child shapes back out. Subclasses copy through copyTo, and writeXml and
 * readXml round-trip the frame and the children through BuildingModel's XML dispatch.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

/** Base of Floor (group) and Skylight (solid): children stored relative to the group's location and rotations. */
public abstract class Group extends Component implements Identifiable, Rotatable {
    /**
     * Each new group takes the next shared id; readXml replaces it with the saved one.
     */
    private long id = nextId++;
    public String name;
    public Vector3 location = new Vector3();
    private double rotationX, rotationY, rotationZ;
    public List<Component> children = new ArrayList<>();

    protected Group(String name) {
        this.name = name;
    }

    public void setChildren(List<Component> children) {
        this.children = new ArrayList<>(children);
    }

    /**
     * The target keeps the id it drew at construction, shares this location vector object and
     * receives duplicated children.
     */
    protected Component copyTo(Group group) {
        group.name = name;
        group.location = location;
        group.rotationX = rotationX;
        group.rotationY = rotationY;
        group.rotationZ = rotationZ;
        group.children = CollectionUtils.map(children, Component::duplicate);
        return group;
    }

    @Override
    public long getId() {
        return id;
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

    /**
     * Rotates about X, then Y, then Z, then translates; a group at (5,0,0) with no rotation maps
     * the local origin to (5,0,0).
     */
    private Matrix4 modelMatrix() {
        return Matrix4.identity()
                .multiply(Matrix4.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4.translation(location));
    }

    @Override
    public void transform(Matrix4 matrix) {
        // Conjugation takes a child's local point to world, applies the world matrix and returns
        // to local; a translation by (1,0,0) on an unrotated group stays (1,0,0) locally.
        Matrix4 m = modelMatrix().multiply(matrix).multiply(modelMatrix().inverse());
        children.forEach(c -> c.transform(m));
    }

    @Override
    public void movePoint(Vector3 point, Vector3 target) {
        Matrix4 inv = modelMatrix().inverse();
        children.forEach(c -> c.movePoint(inv.apply(point), inv.apply(target)));
    }

    @Override
    public void moveFace(List<Vector3> face, Vector3 offset) {
        Matrix4 inv = modelMatrix().inverse();
        List<Vector3> local = CollectionUtils.map(face, inv::apply);
        // Subtracting the mapped origin drops the translation so the offset moves as a direction:
        // with location (5,0,0), the offset (1,0,0) maps to (-4,0,0), and subtracting (-5,0,0)
        // gives (1,0,0).
        Vector3 localOffset = inv.apply(offset).subtract(inv.apply(new Vector3()));
        children.forEach(c -> c.moveFace(local, localOffset));
    }

    @Override
    public Collection<Shape> getShapes() {
        Matrix4 m = modelMatrix();
        // Each child shape is rebuilt in world coordinates with this group as its only listed
        // source. It is enabled only if the group is visible and the shape was enabled, and it
        // keeps its locked flag.
        return CollectionUtils.map(CollectionUtils.flatMap(children, Component::getShapes),
                s -> new Shape(CollectionUtils.map(s.getPoints(), m::apply), List.of(this), visible && s.enabled, s.locked));
    }

    public void writeXml(Element element) {
        element.setAttribute("id", String.valueOf(id));
        element.setAttribute("name", name);
        element.setAttribute("locationX", String.valueOf(location.x()));
        element.setAttribute("locationY", String.valueOf(location.y()));
        element.setAttribute("locationZ", String.valueOf(location.z()));
        element.setAttribute("rotationX", String.valueOf(rotationX));
        element.setAttribute("rotationY", String.valueOf(rotationY));
        element.setAttribute("rotationZ", String.valueOf(rotationZ));
        children.forEach(c -> element.addContent(BuildingModel.toXml(c)));
    }

    public void readXml(Element element) {
        id = Long.parseLong(element.getAttributeValue("id"));
        name = element.getAttributeValue("name");
        location = new Vector3(Double.parseDouble(element.getAttributeValue("locationX")),
                Double.parseDouble(element.getAttributeValue("locationY")),
                Double.parseDouble(element.getAttributeValue("locationZ")));
        rotationX = Double.parseDouble(element.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(element.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(element.getAttributeValue("rotationZ"));
        children = new ArrayList<>();
        // Every child element is treated as a component, and fromXml raises nextId for each.
        element.getChildren().forEach(e -> children.add(BuildingModel.fromXml(e)));
    }
}
