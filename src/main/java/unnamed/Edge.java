package unnamed;

/** A graph edge between two plan points; weight is the wall or line it came from. */
public final class Edge {
    public final Point2 from;
    public final Point2 to;
    public final Point2 end;
    public final Object weight;
    public final Object source;
    public final Object wall;

    public Edge(Point2 from, Point2 to, Object weight) {
        this.from = from;
        this.to = to;
        this.end = to;
        this.weight = weight;
        this.source = weight;
        this.wall = weight;
    }

    public Point2 start() {
        return from;
    }

    public Point2 getStart() {
        return from;
    }

    public Point2 getPoint() {
        return from;
    }
}
