/*
 * Plain data holder for a named item: postal code, two length and breadth pairs, floor shape,
 * north angle, a units flag defaulting to SI, glazing ratios per compass side defaulting to 0.5,
 * several display flags, and lists of spaces and shades.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ModelItem {
    public String name;
    public String postalCode;

    public double lengthA;
    public double breadthA;
    public double lengthB;
    public double breadthB;

    public boolean hidden;
    public String floorShape;
    public int northAngle;
    public boolean siUnits = true;
    public double glazingRatioNorth = 0.5;
    public double glazingRatioEast = 0.5;
    public double glazingRatioSouth = 0.5;
    public double glazingRatioWest = 0.5;
    public boolean locked;
    public boolean selectable;
    public boolean visible;

    /**
     * Raw lists; addSpace appends to spaces, and shades has no adder here.
     */
    public List spaces = new ArrayList<>();
    public List shades = new ArrayList<>();

    public ModelItem(String name, String postalCode) {
        this.name = name;
        this.postalCode = postalCode;
    }

    public final void addSpace(Space space) {
        spaces.add(space);
    }
}
