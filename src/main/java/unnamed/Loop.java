package unnamed;

import java.util.List;

/** A planar loop of points with the surfaces it came from (PolygonClipper.union). */
public final class Loop {
    public final List points;
    public final List sources;
    public final List<Surface> surfaces;

    public Loop(List points, List sources) {
        this.points = points;
        this.sources = sources;
        // surfaces and sources are the same list; the single-surface constructor wraps one surface
        // in an immutable List.of.
        this.surfaces = sources;
    }

    public Loop(List points, Surface s) {
        this(points, List.of(s));
    }

    public List<Vector3> getPoints() {
        return points;
    }
}
