/*
 * A Face that carries a surface type, a construction id and a list of openings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Surface extends Face {
    public SurfaceType type;
    public String constructionId;
    public final List<GbxmlOpening> openings = new ArrayList<>();

    public Surface(SurfaceType type) {
        this.type = type;
    }

    public void addOpening(GbxmlOpening opening) {
        openings.add(opening);
    }

    public List<Hit> vertices() {
        return getPoints();
    }

    public Vector3 getOrigin() {
        // n·p0 is the plane's offset from the origin, so the result is the point of the plane
        // nearest the origin; e.g. a floor at z = 3 gives (0, 0, 3) with either normal sign.
        Vector3 n = PolygonUtils.computeNormal(getPoints()).normalize();
        return n.scale(n.dot(getPoints().get(0).point()));
    }
}
