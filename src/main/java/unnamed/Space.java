/*
 * A named group of surfaces whose area is the sum of the areas of its floor surfaces.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Space {
    public String id;
    /**
     * Insertion-ordered set, so a surface added twice is kept only once.
     */
    public final Set<Surface> surfaces = new LinkedHashSet<>();

    public void addSurface(Surface surface) {
        surfaces.add(surface);
    }

    public List<Surface> surfaceList() {
        return new ArrayList<>(surfaces);
    }

    public double area() {
        double area = 0;
        for (Surface s : surfaces) {
            // Only slab-on-grade and interior-floor surfaces count toward the area.
            if (s.type == SurfaceType.SlabOnGrade || s.type == SurfaceType.InteriorFloor) {
                area += PolygonUtils.computeArea(new ArrayList<>(s.getPoints()));
            }
        }
        return area;
    }
}
