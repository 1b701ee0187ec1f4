/*
 * Represents a planar polygon as a vertex list, an opaque tag and a plane derived from the
 * vertices. The constructor computes a unit normal by Newell's method and takes the plane offset
 * from the first vertex, leaving the plane null when the normal has zero length, which create uses
 * to reject degenerate input. flip reverses the winding together with the plane.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

final class Polygon {

    List<Vector3> vertices;
    Object tag;
    Plane plane;

    private Polygon(List<Vector3> vertices, Object tag) {
        this.vertices = vertices;
        this.tag = tag;

        List<Vector3> v0 = vertices;
        double cX = 0, cY = 0, cZ = 0;

        // Newell's method: accumulate the polygon normal over all edges
        for (int i = 0; i < v0.size(); i++) {
            Vector3 v0i = v0.get(i), v1i = v0.get((i + 1) % v0.size());

            final double p1x = v0i.x;
            final double p1y = v0i.y;
            final double p1z = v0i.z;
            final double p2x = v1i.x;
            final double p2y = v1i.y;
            final double p2z = v1i.z;

            cX += (p1y - p2y) * (p1z + p2z);
            cY += (p1z - p2z) * (p1x + p2x);
            cZ += (p1x - p2x) * (p1y + p2y);
        }

        Vector3 normal = new Vector3(cX, cY, cZ);

        double normalLength = Math.sqrt(normal.dot(normal));

        Vector3 nNormal =
                new Vector3(normal.x / normalLength, normal.y / normalLength, normal.z / normalLength);
        // Example: triangle (0,0,0),(1,0,0),(0,1,0) gains only cZ = 1, from its second edge, so
        // the normal is (0,0,1) and w is 0. For collinear points every component is 0/0 = NaN, so
        // nW is NaN.
        double nW = this.vertices.get(0).dot(nNormal);

        this.plane = Double.isNaN(nW) ? null : new Plane(nNormal, nW);
    }

    public static Optional<Polygon> create(List<Vector3> vertices, Object tag) {
        // temporary instance, only used to check validity
        Polygon tmpPoly = new Polygon(vertices, tag);

        return tmpPoly.plane == null ? Optional.empty() : Optional.of(new Polygon(vertices, tag));
    }

    public Polygon copy() {
        List<Vector3> v0 = this.vertices.stream().map(Vector3::copy).toList();
        return new Polygon(v0, this.tag);
    }

    public void flip() {
        // Copies first because the list may be unmodifiable, as toList returns in copy, while
        // reverse works in place.
        this.vertices = new ArrayList<>(this.vertices);
        Collections.reverse(this.vertices);
        this.plane.flip();
    }

    @Override
    public Object clone() {
        return this.copy();
    }
}
