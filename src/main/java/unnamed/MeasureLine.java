/*
 * Holds a measuring segment as two PlanPoint ends and rebuilds both through a 3D matrix on
 * transform; copies build new PlanPoint objects from the other line's points.
 */
package unnamed;

public final class MeasureLine extends Component {

    public PlanPoint start;
    public PlanPoint end;

    public MeasureLine() {}

    /**
     * Reads other.start and other.end directly, so copying a line from the no-argument
     * constructor, whose ends are null, throws NullPointerException.
     */
    public MeasureLine(MeasureLine other) {
        this.start = new PlanPoint(other.start.getPoint());
        this.end = new PlanPoint(other.end.getPoint());
    }

    private MeasureLine(PlanPoint start, PlanPoint end) {
        this.start = start;
        this.end = end;
    }

    public MeasureLine(Point2 start, Point2 end) {
        this(new PlanPoint(start), new PlanPoint(end));
    }

    private MeasureLine copy() {
        return new MeasureLine(this);
    }

    @Override
    public final void transform(Matrix4 matrix) {
        // Each 2D point is lifted to a Vector3, transformed, and converted back to a Point2.
        start = new PlanPoint(new Point2(matrix.apply(new Vector3(start.getPoint()))));
        end = new PlanPoint(new Point2(matrix.apply(new Vector3(end.getPoint()))));
    }

    @Override
    public final String toString() {
        return start.getPoint() + " - " + end.getPoint();
    }

    @Override
    public final Component duplicate() {
        return copy();
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
