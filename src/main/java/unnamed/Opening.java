/*
 * Holds one opening's placement along its host (position, width), vertical extent (startHeight,
 * height) and kind, and derives its sill and top heights from these. readXml and writeXml move the
 * five fields through attributes of a JDOM element. The copy constructor backs both duplicate and
 * clone.
 */
package unnamed;

import org.jdom2.Element;

public final class Opening extends Component {

    public double position;
    public double width;
    public double startHeight;
    public double height;
    public OpeningType type;

    public Opening() {}

    public Opening(Opening other) {
        this(other.position, other.width, other.startHeight, other.height, other.type);
    }

    public Opening(double position, double width, double startHeight, double height, OpeningType type) {
        this.position = position;
        this.width = width;
        this.startHeight = startHeight;
        this.height = height;
        this.type = type;
    }

    private Opening copy() {
        return new Opening(this);
    }

    /**
     * Doors ignore startHeight: a window with startHeight 0.9 and height 1.2 gives sill 0.9 and
     * top 2.1, while a door with the same values gives sill 0 and top 1.2.
     */
    public final double getSillHeight() {
        return type == OpeningType.DOOR ? 0.0 : startHeight;
    }

    public final double getTopHeight() {
        return type == OpeningType.DOOR ? height : startHeight + height;
    }

    /**
     * Every attribute must be present and parseable, otherwise parseDouble or valueOf throws, with
     * fields read before the failing one already overwritten.
     */
    public final void readXml(Element element) {
        position = Double.parseDouble(element.getAttributeValue("position"));
        width = Double.parseDouble(element.getAttributeValue("width"));
        startHeight = Double.parseDouble(element.getAttributeValue("startHeight"));
        height = Double.parseDouble(element.getAttributeValue("height"));
        type = OpeningType.valueOf(element.getAttributeValue("type"));
    }

    /**
     * Uses the attribute names readXml expects, so written elements read back.
     */
    public final void writeXml(Element element) {
        element.setAttribute("position", String.valueOf(position));
        element.setAttribute("width", String.valueOf(width));
        element.setAttribute("height", String.valueOf(height));
        element.setAttribute("startHeight", String.valueOf(startHeight));
        element.setAttribute("type", type.toString());
    }

    @Override
    public final String toString() {
        // startHeight is left out of this text.
        return String.format("[%s, %s, %s, %f]", type, width, height, position);
    }

    @Override
    public final Component duplicate() {
        return copy();
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
