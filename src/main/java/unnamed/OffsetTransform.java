package unnamed;

final class OffsetTransform implements Mapper {
  private Vector3 center;
  private double tolerance;

  OffsetTransform(Vector3 normal) {
    this.center = normal;
    this.tolerance = 1e-3;
  }

  public final Object apply(Object arg) {
    var edge = (Segment) arg;
    var direction = edge.direction();
    var shift = center.cross(direction).normalize().scale(tolerance);
    return new Segment(edge.start.add(shift), edge.end.add(shift));
  }
}
