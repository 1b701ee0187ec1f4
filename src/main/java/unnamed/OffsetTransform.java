/*
 * Shifts a segment sideways by 0.001 within the plane: the normalized normal × direction is
 * perpendicular to the edge and lies to its left, seen from the normal's side.
 */
package unnamed;

final class OffsetTransform implements Mapper {
  private Vector3 normal;
  private double offset;

  OffsetTransform(Vector3 normal) {
    this.normal = normal;
    this.offset = 1e-3;
  }

  public final Object apply(Object arg) {
    var edge = (Segment) arg;
    var direction = edge.direction();
    var shift = normal.cross(direction).normalize().scale(offset);
    return new Segment(edge.start.add(shift), edge.end.add(shift));
  }
}
