/*
 * Checks clipping of 3D polygons that lie in a single plane. intersect and subtract return lists
 * of point loops in the plane of their inputs, and union of Loops also records, for each piece it
 * returns, which source surfaces cover it. Areas come from PolygonUtils.computeArea and are
 * compared within small tolerances.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PolygonClipperTest {

    private static List<Vector3> rect(double x0, double y0, double x1, double y1, double z) {
        // Corners in order (x0,y0), (x1,y0), (x1,y1), (x0,y1), all at height z.
        return List.of(new Vector3(x0, y0, z), new Vector3(x1, y0, z), new Vector3(x1, y1, z), new Vector3(x0, y1, z));
    }

    private static double area(List points) {
        return PolygonUtils.computeArea(points);
    }

    @Test
    void intersectAndSubtractInThePolygonsPlane() {
        // Squares 0..2 and 1..4 overlap in the unit square 1..2 by 1..2, and that piece must stay
        // at z = 3.
        List<List<Vector3>> overlap = PolygonClipper.intersect(rect(0, 0, 2, 2, 3), rect(1, 1, 4, 4, 3));
        assertEquals(1, overlap.size());
        assertEquals(1, area(overlap.get(0)), 1e-6);
        overlap.get(0).forEach(p -> assertTrue(p.x() > 0.99 && p.y() > 0.99 && Math.abs(p.z() - 3) < 1e-6));

        // a window in the middle of a wall: the hole is split out into pieces without holes
        List<Vector3> wall = List.of(new Vector3(0, 0, 0), new Vector3(4, 0, 0), new Vector3(4, 0, 3), new Vector3(0, 0, 3));
        List<Vector3> window = List.of(new Vector3(1, 0, 1), new Vector3(2, 0, 1), new Vector3(2, 0, 2), new Vector3(1, 0, 2));
        List<List<Vector3>> pieces = PolygonClipper.subtract(wall, window);
        // A polygon with a hole can't be a single loop, so the wall is expected to come back as at
        // least two pieces.
        assertTrue(pieces.size() >= 2);
        double total = 0;
        for (List<Vector3> piece : pieces) {
            piece.forEach(p -> assertEquals(0, p.y(), 1e-6));
            // Each piece must keep the wall's facing, with its normal in the same direction.
            assertTrue(PolygonUtils.computeNormal(piece).isSameDirection(PolygonUtils.computeNormal(wall)));
            total += area(piece);
        }
        // A 4 by 3 wall less a 1 by 1 window: 12 - 1 = 11.
        assertEquals(11, total, 1e-3);
    }

    @Test
    void unionKeepsTheSourcesOfEachPiece() {
        Surface a = new Surface(SurfaceType.InteriorWall);
        Surface b = new Surface(SurfaceType.InteriorWall);
        // Strips 0..2 and 1..3, each of height 1, overlap on 1..2, which should give three unit
        // pieces: a alone, a and b together, and b alone.
        List<Loop> merged = PolygonClipper.union(List.of(new Loop(rect(0, 0, 2, 1, 0), a)), List.of(new Loop(rect(1, 0, 3, 1, 0), b)));
        assertEquals(3, merged.size());
        double total = 0;
        for (Loop loop : merged) {
            double area = area(loop.getPoints());
            Set sources = Set.copyOf(loop.surfaces);
            assertEquals(1, area, 1e-3);
            if (sources.size() == 2) {
                loop.getPoints().forEach(p -> assertTrue(p.x() > 0.99 && p.x() < 2.01));
            } else {
                // A piece with one source must be the left one (x < 1.5) if it came from a, and
                // the right one if it came from b.
                assertTrue(loop.getPoints().stream().allMatch(p -> sources.contains(p.x() < 1.5 ? a : b)));
            }
            total += area;
        }
        assertEquals(3, total, 1e-3);
        // The pieces are expected to have one or two sources, and no other count.
        assertEquals(Set.of(1, 2), Set.copyOf(merged.stream().map(l -> l.sources.size()).toList()));
    }
}
