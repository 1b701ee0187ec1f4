/*
 * Checks the geometry helpers: Matrix4 composition and inverse, laying a plane flat onto z = 0,
 * segment intersections, clipping a polygon by a plane, cutting a concave polygon into triangles,
 * mesh vertex merging and point moves, and the box and point indexes. assertNear compares with
 * Vector3.isNear and shows the actual vector when it fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GeometryTest {

    private static void assertNear(double x, double y, double z, Vector3 v) {
        assertTrue(v.isNear(new Vector3(x, y, z)), v.toString());
    }

    @Test
    void matrixAppliesLeftFirstAndInvertsWithPlaneTransforms() {
        // Applied to the origin, the translation acts first, giving (1,0,0), and the quarter turn
        // about z then gives (0,1,0). The reversed product below leaves the origin in place and
        // then moves it to (1,0,0).
        Matrix4 moveThenTurn = Matrix4.translation(1, 0, 0).multiply(Matrix4.rotationZ(Math.PI / 2));
        assertNear(0, 1, 0, moveThenTurn.transformPoint(new Vector3()));
        assertNear(1, 0, 0, Matrix4.rotationZ(Math.PI / 2).multiply(Matrix4.translation(1, 0, 0)).transformPoint(new Vector3()));
        // A quarter turn about x takes (0,1,0) to (0,0,1).
        assertNear(0, 0, 1, Matrix4.rotationX(Math.PI / 2).transformPoint(new Vector3(0, 1, 0)));
        assertNear(2, 3, 4, moveThenTurn.inverse().transformPoint(moveThenTurn.transformPoint(new Vector3(2, 3, 4))));

        // a tilted wall is laid onto z = 0 and brought back
        Vector3 origin = new Vector3(1, 2, 3);
        // A vertical 2 high rectangle standing on the diagonal direction (1,1,0), so no axis plane
        // contains it.
        List<Vector3> wall = List.of(origin, new Vector3(2, 3, 3), new Vector3(2, 3, 5), new Vector3(1, 2, 5));
        Matrix4 toXY = PlaneTransforms.planeTransform(PolygonUtils.computeNormal(wall), origin);
        List<Vector3> flat = PlaneTransforms.transformAll(wall, toXY);
        // Every flattened point has z = 0 and the flattened normal is +z; the inverse puts each
        // point back.
        flat.forEach(p -> assertEquals(0, p.z(), 1e-9));
        assertNear(0, 0, 1, PolygonUtils.computeNormal(flat));
        List<Vector3> back = PlaneTransforms.transformAll(flat, toXY.inverse());
        for (int i = 0; i < wall.size(); i++) {
            assertTrue(back.get(i).isNear(wall.get(i)));
        }
        // Normalizing the zero vector gives the zero vector.
        assertNear(0, 0, 0, new Vector3().normalize());
    }

    @Test
    void segmentsMeetPlanesAndSegments() {
        Plane plane = new Plane(new Vector3(0, 0, 1), new Vector3(0, 0, 2));
        // The expected hit at z = 1 lies beyond the segment's end at z = 3, so intersect is
        // expected to meet the line through the segment, not only the part between its ends. The
        // segment parallel to the plane gives null.
        assertNear(1, 1, 1, new Segment(new Vector3(1, 1, 5), new Vector3(1, 1, 3)).intersect(plane));
        assertNull(new Segment(new Vector3(0, 0, 0), new Vector3(1, 0, 0)).intersect(plane));
        // flip changes this plane and returns the same object, so its normal then points to -z.
        assertSame(plane, plane.flip());
        assertNear(0, 0, -1, plane.normal);

        Segment a = new Segment(new Vector3(0, 0, 0), new Vector3(2, 0, 0));
        assertNear(1, 0, 0, a.intersect(new Segment(new Vector3(1, -1, 0), new Vector3(1, 1, 0))));
        Segment beyond = new Segment(new Vector3(3, -1, 0), new Vector3(3, 1, 0));
        // The crossing at x = 3 lies one unit past a's end at x = 2, so the plain intersect finds
        // none.
        assertNull(a.intersect(beyond));
        // With the extra arguments true and 0.3 that crossing at (3,0,0) is found. It stays null
        // for a segment one unit above the plane z = 0, and for a parallel one at y = 1.
        assertNear(3, 0, 0, a.intersect(beyond, true, 0.3));
        assertNull(a.intersect(new Segment(new Vector3(3, -1, 1), new Vector3(3, 1, 1)), true, 0.3));
        assertNull(a.intersect(new Segment(new Vector3(0, 1, 0), new Vector3(2, 1, 0)), true, 0.3));
    }

    @Test
    void segmentClipperKeepsEachSideOfThePlane() {
        List<Vector3> square = List.of(new Vector3(0, 0, 0), new Vector3(2, 0, 0), new Vector3(2, 2, 0), new Vector3(0, 2, 0));
        Plane plane = new Plane(new Vector3(1, 0, 0), new Vector3(1, 0, 0));
        List<Vector3> left = SegmentClipper.clipSegments(square, plane);
        // flip changes plane itself, so left must be computed before this call.
        List<Vector3> right = SegmentClipper.clipSegments(square, plane.flip());
        assertEquals(4, left.size());
        assertEquals(4, right.size());
        left.forEach(p -> assertTrue(p.x() <= 1 + 1e-9));
        right.forEach(p -> assertTrue(p.x() >= 1 - 1e-9));
        // Each kept half is the 1 by 2 rectangle on its side of x = 1, with four points and an
        // area of 2.
        assertEquals(2, PolygonUtils.computeArea((List) left), 1e-9);
        // This plane leaves the whole square on the side that is dropped, so nothing is kept.
        assertTrue(SegmentClipper.clipSegments(square, new Plane(new Vector3(-1, 0, 0), new Vector3(1, 0, 0))).isEmpty());
    }

    @Test
    void concaveRoomIsCutIntoTriangles() {
        // An L shape: the 2 by 2 square without its 1 by 1 corner at x and z from 1 to 2, with
        // area 3. Six corners give four triangles.
        List<Vector3> room = List.of(new Vector3(0, 0, 0), new Vector3(2, 0, 0), new Vector3(2, 1, 0),
                new Vector3(1, 1, 0), new Vector3(1, 2, 0), new Vector3(0, 2, 0));
        List<List<Vector3>> triangles = new Subdivider().subdivide(room, List.of());
        assertEquals(4, triangles.size());
        double area = 0;
        for (List<Vector3> t : triangles) {
            // Each triangle uses only the room's corners and faces +z, and the areas add up to 3,
            // so the triangles cover the room without overlap.
            assertTrue(room.containsAll(t));
            assertTrue(PolygonUtils.computeNormal(t).z() > 0.99);
            area += PolygonUtils.computeArea((List) t);
        }
        assertEquals(3, area, 1e-9);
    }

    @Test
    void meshTakesSharedVerticesOntoEdgesOnceAndMovesAPointWhereverItIsPlaced() {
        Mesh mesh = new Mesh();
        // The triangles meet the square's bottom edge at (1,0,0). mergeVertices inserts that point
        // into the square once, giving five vertices.
        mesh.faces = new ArrayList<>(List.of(
                List.of(new Vector3(0, 0, 0), new Vector3(2, 0, 0), new Vector3(2, 2, 0), new Vector3(0, 2, 0)),
                List.of(new Vector3(0, 0, 0), new Vector3(1, -1, 0), new Vector3(1, 0, 0)),
                List.of(new Vector3(1, 0, 0), new Vector3(1, -1, 0), new Vector3(2, 0, 0))));
        mesh.mergeVertices();
        assertEquals(5, mesh.faces.get(0).size());

        mesh.location = new Vector3(10, 0, 0);
        // location (10,0,0) makes the world point (12,2,0) the local corner (2,2,0), now at index
        // 3 after the insert; it moves to local (2,3,0).
        mesh.movePoint(new Vector3(12, 2, 0), new Vector3(12, 3, 0));
        assertNear(2, 3, 0, (Vector3) mesh.faces.get(0).get(3));
    }

    @Test
    void spatialIndexFindsOverlappingBoxesAndNearbyPoints() {
        SpatialIndex<Integer> index = new SpatialIndex<>();
        for (int i = 0; i < 40; i++) {
            // Box i spans x from i to i + 0.5, with y and z from 0 to 1.
            index.insert(new BoundingBox(i, 0, 0, i + 0.5, 1, 1), i);
        }
        // x from 9.7 to 12.2 misses box 9 (9 to 9.5) and overlaps boxes 10, 11 and 12; the results
        // are sorted, since their order is not fixed.
        List<Integer> found = index.query(new BoundingBox(9.7, 0.5, 0.5, 12.2, 0.6, 0.6));
        assertEquals(List.of(10, 11, 12), found.stream().sorted().toList());

        PointIndex2D<String> points = new PointIndex2D<>();
        points.put(new Point2(1, 1), "corner");
        // A point 0.0001 away finds "corner" but one 0.01 away does not. getOrCompute returns a
        // nearby value unchanged, and otherwise stores and returns the computed one.
        assertEquals("corner", points.get(new Point2(1.0001, 1)));
        assertNull(points.get(new Point2(1.01, 1)));
        assertEquals("corner", points.getOrCompute(new Point2(1, 1.0002), p -> "other"));
        assertEquals("new", points.getOrCompute(new Point2(5, 5), p -> "new"));
        assertEquals("new", points.get(new Point2(5, 5)));
    }
}
