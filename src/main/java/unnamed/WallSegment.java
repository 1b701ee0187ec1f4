/*
 * Represents a straight wall between two plan points, carrying openings whose position times the
 * wall length gives their distance from the start. splitAt cuts one wall into pieces at given
 * points and merge joins two walls into one; both re-express each opening's position against the
 * new lengths so it keeps its distance along the wall. readXml and writeXml store the end points
 * as attributes and delegate openings to Opening's own XML methods.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public final class WallSegment extends BuildingElement implements Openable {
    public PlanPoint start;
    public PlanPoint end;

    public List<Opening> openings;

    private WallSegment(PlanPoint start, PlanPoint end) {
        openings = new ArrayList();

        this.start = start;
        this.end = end;
    }

    public WallSegment(Point2 p1, Point2 p2) {
        this(new PlanPoint(p1), new PlanPoint(p2));
    }

    /**
     * Leaves start and end null; merge and readXml fill them in afterwards.
     */
    public WallSegment() {
        openings = new ArrayList();
    }

    /**
     * Builds new PlanPoint objects from the other wall's points and copies each opening through
     * Opening's copy constructor.
     */
    public WallSegment(WallSegment other) {
        this(other.start.getPoint(), other.end.getPoint());
        openings = CollectionUtil.<Opening, Opening>map(other.openings, o -> new Opening(o));
    }

    public WallSegment duplicate() {
        return new WallSegment(this);
    }

    public Point2 getStartVector() {
        return start.getPoint();
    }

    public Point2 getStartPosition() {
        return getStartVector();
    }

    public PlanPoint getStart() {
        return start;
    }

    public void addOpening(Opening o) {
        openings.add(o);
    }

    public double getLength() {
        return Math.sqrt(getStartVector().subtract(end.getPoint()).lengthSquared());
    }

    @Override
    public void applyTransform(Matrix4 t) {
        // Lifts each end point into 3D, applies t and drops back to 2D, replacing the PlanPoint
        // objects instead of changing them; opening positions are left as they are.
        start = new PlanPoint(new Point2(t.apply(new Vector3(start.getPoint()))));
        end = new PlanPoint(new Point2(t.apply(new Vector3(end.getPoint()))));
    }

    public static List splitAt(WallSegment w, List points) {
        if (points.isEmpty()) {
            // With no points, the same wall object is returned, not a copy.
            return List.of(w);
        }

        Vector3 ds = new Vector3(w.end.getPoint().subtract(w.getStartVector()));
        // split points ordered by their distance from the start along the wall
        List sorted = CollectionUtil.sortBy(points, p -> Math.sqrt(new Vector3(((Point2) p).subtract(w.getStartVector())).projectOnto(ds).lengthSquared()));
        List pointsList = new ArrayList();
        pointsList.add(w.getStartVector());
        pointsList.addAll(sorted);
        pointsList.add(w.end.getPoint());

        List walls = new ArrayList();

        double fullLength = w.getLength();
        double lengthSum = 0;

        Set openings = new HashSet(w.openings);

        for (int i = 0; i < pointsList.size() - 1; i ++) {
            Point2 p1 = (Point2) pointsList.get(i);
            Point2 p2 = (Point2) pointsList.get(i + 1);

            double length = Math.sqrt(p1.subtract(p2).lengthSquared());

            // Pieces no longer than Vector3.EPS, such as from a repeated point or a point at an
            // end, are skipped and add nothing to lengthSum.
            if (length > Vector3.EPS) {
                WallSegment wn = new WallSegment(p1, p2);
                walls.add(wn);

                for (Opening o : new ArrayList<Opening>(openings)) {
                    // For a 10-long wall split at 4, an opening at 0.5 lies 5 from the start: it
                    // gets 5 / 4 = 1.25 on the first piece, which is rejected, and (5 - 4) / 6 ≈
                    // 0.17 on the second.
                    double pos = (o.position * fullLength - lengthSum) / length;

                    if (pos >= 0 && pos <= 1) {
                        Opening on = new Opening(o);
                        on.position = pos;

                        wn.openings.add(on);
                        // Removing a placed opening stops one lying exactly on a boundary (pos 1
                        // here, 0 on the next piece) from being copied twice; openings never
                        // placed end up on no piece.
                        openings.remove(o);
                    }
                }

                lengthSum += length;
            }
        }

        return walls;
    }

    public static WallSegment merge(WallSegment w1, WallSegment w2) {
        WallSegment w3 = new WallSegment();
        // The merged wall shares its start and end PlanPoint objects with w1 and w2.
        w3.start = w1.getStart();
        w3.end = w2.end;

        for (Opening o : w1.openings) {
            Opening o2 = new Opening(o);
            o2.position = o.position * w1.getLength() / w3.getLength();

            w3.addOpening(o2);
        }

        for (Opening o : w2.openings) {
            Opening o2 = new Opening(o);
            // w2's openings are shifted by w1's length: with lengths 4 and 6 and a merged length
            // of 10, an opening at 0.5 on w2 becomes (3 + 4) / 10 = 0.7.
            o2.position = (o.position * w2.getLength() + w1.getLength()) / w3.getLength();

            w3.addOpening(o2);
        }

        return w3;
    }

    public void readXml(Element prop) {
        double x1 = Double.parseDouble(prop.getAttributeValue("startX"));
        double y1 = Double.parseDouble(prop.getAttributeValue("startY"));
        start = new PlanPoint(x1, y1);

        double x2 = Double.parseDouble(prop.getAttributeValue("endX"));
        double y2 = Double.parseDouble(prop.getAttributeValue("endY"));
        end = new PlanPoint(x2, y2);

        // Openings is optional; without it the wall gets an empty list, matching writeXml, which
        // leaves out an empty Openings element.
        Element openings = prop.getChild("Openings");
        List list = new ArrayList();

        if (openings != null) {
            for (Element child : openings.getChildren("Opening")) {
                Opening o = new Opening();
                o.readXml(child);

                list.add(o);
            }
        }

        this.openings = list;
    }

    public void writeXml(Element prop) {
        prop.setAttribute("startX", String.valueOf(start.getX()));
        prop.setAttribute("startY", String.valueOf(start.getY()));

        prop.setAttribute("endX", String.valueOf(end.getX()));
        prop.setAttribute("endY", String.valueOf(end.getY()));

        if (!openings.isEmpty()) {
            Element openings = new Element("Openings");

            for (Opening o : this.openings) {
                Element data = new Element("Opening");
                o.writeXml(data);

                openings.addContent(data);
            }

            prop.addContent(openings);
        }
    }

    @Override
    public Collection getOpenings() {
        // Returns the live list, so changes made by callers change this wall.
        return openings;
    }

    @Override
    public String toString() {
        return getStartVector() + " - " + end.getPoint() + " - " + openings;
    }

    @Override
    public BuildingElement copy() {
        return duplicate();
    }

    @Override
    public Object clone() {
        return duplicate();
    }
}
