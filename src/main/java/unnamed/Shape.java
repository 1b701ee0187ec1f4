/*
 * Selectable polygon built from a point list, optional hole polygons and a member list. The
 * constructors remove duplicate and collinear points from the outline, subtract each hole, and
 * split the result into loops with Subdivider. setPoints recomputes the loops the same way,
 * without holes. Display flags and a color sit alongside.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color4f;

public final class Shape extends SelectableEntry {

    /**
     * Private copy of the list given to the constructor or to setPoints.
     */
    private List points;
    public List<List> loops;
    public Color4f color;
    public boolean locked;

    public boolean highlighted;

    boolean enabled;

    public Shape(List points, Object member, boolean enabled, boolean locked) {
        // Wraps the single member in an immutable one-element list, which rejects null.
        this(points, List.of(member), enabled, locked);
    }

    public Shape(List points, List members, boolean enabled, boolean locked) {
        this(points, List.of(), members, enabled, locked);
    }

    public Shape(List points, List holes, List members, boolean enabled, boolean locked) {
        this.points = new ArrayList<>(points);
        loops = subdivide(points, holes);

        color = new Color4f(1.0F, 0.9F, 0.7F, 1.0F);
        this.enabled = enabled;
        this.locked = locked;
        this.members = members;
    }

    /**
     * Shares rather than copies: points, loops, color and members refer to the same objects as
     * other, so changing one shape's color object affects both.
     */
    public Shape(Shape other) {
        points = other.points;
        loops = other.loops;
        color = other.color;
        locked = other.locked;
        highlighted = other.highlighted;
        enabled = other.enabled;
        members = other.members;
    }

    public final List<Vector3> getPoints() {
        return points;
    }

    public final void setPoints(List points) {
        this.points = new ArrayList<>(points);
        // Up to three points become one loop holding the passed list itself, with no cleanup.
        // Larger lists go through subdivide with no holes.
        this.loops = points.size() <= 3 ? List.of(points) : subdivide(points, new ArrayList<>());
    }

    private static List subdivide(List points, List holes) {
        // Starts from one cleaned polygon. Each hole is subtracted from every current polygon,
        // which may split it, and the pieces are cleaned again before the next hole.
        List polygons = List.of(PolygonUtils.removeCollinearPoints(PolygonUtils.removeDuplicatePoints(points)));

        for (var hole : holes) {
            polygons = CollectionUtils.map(CollectionUtils.flatMap(polygons, polygon -> {
                return PolygonClipper.subtract((List) polygon, (List) hole);
            }), polygon -> {
                return PolygonUtils.removeCollinearPoints(PolygonUtils.removeDuplicatePoints((List) polygon));
            });
        }

        // Each remaining polygon is split by Subdivider with an empty second argument, and all
        // pieces are joined into one flat list.
        return CollectionUtils.flatMap(polygons, polygon -> {
            return new Subdivider().subdivide((List) polygon, List.of());
        });
    }
}
