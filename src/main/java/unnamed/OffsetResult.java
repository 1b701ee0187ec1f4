/*
 * Pairs untyped points with a validity flag; invalid() yields null points and false.
 */
package unnamed;

public final class OffsetResult {
  public Object points;
  public boolean valid;

  OffsetResult(Object points, boolean valid) {
    this.points = points;
    this.valid = valid;
  }

  public static OffsetResult invalid() {
    return new OffsetResult(null, false);
  }
}
