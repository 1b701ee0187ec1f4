/*
 * Cuts members where they cross, for block walls in plan and for 3D lines in world space. Each
 * member is compared with a set of other members, and crossings that lie on both and away from the
 * member's own ends are collected. WallSegment.splitAt or Line.split then cuts the member at those
 * points.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Splits plan walls and 3D lines where they cross. */
public final class MemberSplitter {
    public static void splitAll(BuildingBlock block) {
        // Captured before replacement, so exterior walls are split against the interior walls as
        // they were before this call, and exterior walls are never tested against each other.
        List<WallSegment> interior = block.interiorWalls;
        block.setInteriorWalls(splitWalls(interior, CollectionUtils.concat(interior, block.exteriorWalls)));
        block.setExteriorWalls(splitWalls(block.exteriorWalls, interior));
    }

    private static List<WallSegment> splitWalls(List<WallSegment> walls, List<WallSegment> others) {
        List<WallSegment> result = new ArrayList<>();
        for (WallSegment w : walls) {
            List<Point2> points = new ArrayList<>();
            for (WallSegment o : others) {
                Vector3 p = o == w ? null : crossing(new Vector3(w.getStartVector()), new Vector3(w.end.getPoint()),
                        new Vector3(o.getStartVector()), new Vector3(o.end.getPoint()));
                // Crossings at the wall's own endpoints add no split point.
                if (p != null && !p.isNear(new Vector3(w.getStartVector())) && !p.isNear(new Vector3(w.end.getPoint()))) {
                    points.add(new Point2(p));
                }
            }
            result.addAll(WallSegment.splitAt(w, points));
        }
        return result;
    }

    public static List splitAgainstPlate(List segments, Line segment) {
        List result = new ArrayList();
        for (Line line : (List<Line>) segments) {
            List<Vector3> points = new ArrayList<>();
            // The given segment is tested against every line, but other lines only against the
            // segment, so crossings between two other lines are ignored.
            for (Line other : line == segment ? (List<Line>) segments : List.of(segment)) {
                Vector3 p = other == line ? null : crossing(line.getWorldStart(), line.getWorldEnd(), other.getWorldStart(), other.getWorldEnd());
                if (p != null && !p.isNear(line.getWorldStart()) && !p.isNear(line.getWorldEnd())) {
                    points.add(p);
                }
            }
            result.addAll(Line.split(line, points));
        }
        return result;
    }

    private static Vector3 crossing(Vector3 a, Vector3 b, Vector3 c, Vector3 d) {
        Vector3 p = new Segment(a, b).intersect(new Segment(c, d), true, Vector3.EPS);
        return p != null && within(a, b, p) && within(c, d, p) ? p : null;
    }

    private static boolean within(Vector3 a, Vector3 b, Vector3 p) {
        // On-segment test by the triangle inequality: for a=(0,0) and b=(4,0), p=(1,0) gives 1+3 <
        // 4+1e-6, which is true, while p=(5,0) gives 6, which is false.
        return p.subtract(a).length() + p.subtract(b).length() < b.subtract(a).length() + 1e-6;
    }
}
