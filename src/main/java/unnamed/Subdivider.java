/*
 * Triangulates a polygon. It projects the points into a 2D frame lying in the polygon's plane,
 * then clips ears from a list of indices until three remain, emitting triangles made of the
 * original point objects.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Splits a planar loop into triangles (ear clipping), each a list of three of the input points. */
public final class Subdivider {

    public List subdivide(List points, List holes) {
        if (points.size() < 3) {
            // Fewer than three points come back as one list holding the input itself.
            return List.of(points);
        }
        Vector3 n = PolygonUtils.computeNormal(points);
        // The helper axis is chosen away from n, so the cross product never nears zero; u, v and n
        // form a right-handed frame.
        Vector3 u = (Math.abs(n.x) < 0.9 ? new Vector3(1, 0, 0) : new Vector3(0, 1, 0)).cross(n).normalize();
        Vector3 v = n.cross(u);
        List<double[]> p = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        for (Point3 q : (List<Point3>) points) {
            p.add(new double[] {u.dot(q), v.dot(q)});
            idx.add(idx.size());
        }
        List result = new ArrayList();
        while (idx.size() > 3) {
            // If no ear is found the last vertex is cut anyway, so each pass shrinks the list and
            // the loop ends.
            int ear = idx.size() - 1;
            for (int i = 0; i < idx.size(); i++) {
                if (isEar(p, idx, i)) {
                    ear = i;
                    break;
                }
            }
            int s = idx.size();
            result.add(List.of(points.get(idx.get((ear + s - 1) % s)), points.get(idx.get(ear)), points.get(idx.get((ear + 1) % s))));
            idx.remove(ear);
        }
        result.add(List.of(points.get(idx.get(0)), points.get(idx.get(1)), points.get(idx.get(2))));
        return result;
    }

    private static boolean isEar(List<double[]> p, List<Integer> idx, int i) {
        int s = idx.size();
        double[] a = p.get(idx.get((i + s - 1) % s)), b = p.get(idx.get(i)), c = p.get(idx.get((i + 1) % s));
        // Only corners that turn left in the (u, v) frame can be ears, which is counterclockwise
        // as seen from where n points.
        if (cross(a, b, c) <= 0) {
            return false;
        }
        for (int j : idx) {
            double[] q = p.get(j);
            // The triangle's own corners are skipped by array identity; a point lying on an edge
            // blocks the ear because the tests include zero.
            if (q != a && q != b && q != c && cross(a, b, q) >= 0 && cross(b, c, q) >= 0 && cross(c, a, q) >= 0) {
                return false;
            }
        }
        return true;
    }

    private static double cross(double[] a, double[] b, double[] c) {
        // Twice the signed area of triangle abc, positive when it is counterclockwise.
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }
}
