/*
 * Keeps a name and a list of Hit objects; setPoints replaces the list by wrapping each Point3
 * through the Hit constructor, and getPoints returns the stored list itself, not a copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class Face {
    public String name;
    private List<Hit> points = new ArrayList<>();

    public List<Hit> getPoints() {
        return points;
    }

    public void setPoints(List<? extends Point3> points) {
        this.points = CollectionUtils.map(points, Hit::new);
    }
}
