/*
 * Stores a colour as a four-element RGBA array; the three-argument constructor sets alpha to 1.
 */
package unnamed;

public class Color {
    public double[] rgba;

    public Color(double r, double g, double b, double a) {
        rgba = new double[] {r, g, b, a};
    }

    public Color(double r, double g, double b) {
        this(r, g, b, 1);
    }

    public double red() {
        return rgba[0];
    }

    public double green() {
        return rgba[1];
    }

    public double blue() {
        return rgba[2];
    }
}
