/*
 * Geometry helpers for planar polygons stored as ordered 3D vertex lists, where the last vertex
 * joins back to the first. computeNormal's direction follows the winding order and gives the signs
 * used by computeArea, offsetPolygon and containsPoint. offsetPolygon builds an inset outline by
 * shifting every edge with OffsetTransform and intersecting neighbors into corners. It rejects the
 * inset if it crosses the original, crosses itself or reverses winding.
 */
package unnamed;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;
import static unnamed.CollectionUtils.map;
import static unnamed.Pairs.pairs;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolygonUtils {
  private static final Logger logger = LoggerFactory.getLogger(PolygonUtils.class);

  public static Vector3 computeNormal(List<? extends Point3> points) {
    double x = 0;
    double y = 0;
    double z = 0;
    // This is Newell's sum: for the counter-clockwise unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0)
    // only the edge from (1,1) to (0,1) adds to z, giving 2, which normalizes to (0,0,1).
    for (int i = 0; i < points.size(); i++) {
      var current = points.get(i);
      var next = points.get((i + 1) % points.size());
      x += (current.y() - next.y()) * (current.z() + next.z());
      y += (current.z() - next.z()) * (current.x() + next.x());
      z += (current.x() - next.x()) * (current.y() + next.y());
    }
    return new Vector3(x, y, z).normalize();
  }

  public static double computeArea(List<Point3> points) {
    try {
      var sum = 0.0d;
      var normal = computeNormal(points);
      for (int i = 0; i < points.size(); i++) {
        var current = toVector(points.get(i));
        var next = toVector(points.get((i + 1) % points.size()));
        // Each term is the signed area of the triangle from the origin to one edge, measured along
        // the normal; for the unit square above, the two middle edges give 0.5 each, totaling 1.
        sum += normal.dot(current.cross(next)) / 2.0d;
      }
      return abs(sum);
    } catch (Exception e) {
      logger.error("Error calculating area", e);
      return 0;
    }
  }

  private static Vector3 toVector(Point3 point3) {
    return new Vector3(point3.x(), point3.y(), point3.z());
  }

  public static BoundingBox computeBounds(List<? extends Point3> points) {
    // For an empty list the box stays inverted, with min at Double.MAX_VALUE and max at its
    // negative.
    var minX = Double.MAX_VALUE;
    var minY = Double.MAX_VALUE;
    var minZ = Double.MAX_VALUE;
    var maxX = -Double.MAX_VALUE;
    var maxY = -Double.MAX_VALUE;
    var maxZ = -Double.MAX_VALUE;
    for (var point : points) {
      minX = min(minX, point.x());
      minY = min(minY, point.y());
      minZ = min(minZ, point.z());
      maxX = max(maxX, point.x());
      maxY = max(maxY, point.y());
      maxZ = max(maxZ, point.z());
    }
    return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
  }

  public static List<Point2> removeConsecutiveDuplicates(List<Point2> points) {
    var result = new ArrayList<Point2>();
    for (int i = 0; i < points.size(); i++) {
      var current = points.get(i);
      var next = points.get((i + 1) % points.size());
      // A point is dropped when it equals its successor, wrapping around, so the last copy in a
      // run survives: [A, A, B] gives [A, B].
      if (current.isSameAs(next)) continue;
      result.add(current);
    }
    if (result.size() >= 2 && result.get(0).equals(result.get(result.size() - 1))) {
      result.remove(result.size() - 1);
    }
    return result;
  }

  public static <T extends Point3> List<T> removeDuplicatePoints(List<T> points) {
    var result = new ArrayList<T>();
    for (int i = 0; i < points.size(); i++) {
      var current = points.get(i);
      var next = points.get((i + 1) % points.size());
      // Works like removeConsecutiveDuplicates, but compares through Vector3.isSameAs, also in the
      // final first-versus-last check.
      if (new Vector3(current).isSameAs(new Vector3(next))) continue;
      result.add(current);
    }
    if (result.size() >= 2
        && new Vector3(result.get(0)).isSameAs(new Vector3(result.get(result.size() - 1)))) {
      result.remove(result.size() - 1);
    }
    return result;
  }

  public static <T extends Point3> List<T> removeCollinearPoints(List<T> points) {
    var result = new ArrayList<T>();
    for (int i = 0; i < points.size(); i++) {
      // Iteration i judges vertex i+1 against its original neighbors i and i+2, so the output
      // starts with vertex 1 and ends with vertex 0.
      var current = new Vector3(points.get(i % points.size()));
      var next = new Vector3(points.get((i + 1) % points.size()));
      var nextNext = new Vector3(points.get((i + 2) % points.size()));
      var a = current.subtract(next).normalize();
      var b = nextNext.subtract(next).normalize();
      double cosAngle = a.dot(b);
      // A cosine of -0.999 or less means the neighbors lie within about 2.6 degrees of a straight
      // line through the vertex, so the vertex is dropped.
      if (cosAngle > -0.999) {
        result.add(points.get((i + 1) % points.size()));
      } // else, omit the point
    }
    return result;
  }

  public static OffsetResult offsetPolygon(List<Point3> polygon) {
    var normal = computeNormal(polygon);
    var edges = new ArrayList<Segment>();
    for (var t : pairs(polygon)) {
      edges.add(new Segment(new Vector3(t.first), new Vector3(t.second)));
    }
    // offset edges to inside of polygon
    List<Segment> offsetEdges = map(edges, new OffsetTransform(normal));
    var corners = new ArrayList<Vector3>();
    for (var t : pairs(offsetEdges)) {
      // find intersection for corner
      var p = t.first.intersect(t.second, true, 1.0);
      corners.add(new Vector3(p.x(), p.y(), p.z()));
    }
    // Moving the last corner to the front lines corner i up with polygon vertex i, which the loop
    // below pairs by index.
    corners.add(0, corners.remove(corners.size() - 1));
    // check if still inside polygon
    for (int i = 0; i < corners.size(); i++) {
      // The segment from each vertex to its inset corner must not cross the original outline,
      // except at edges touching that vertex, and must not cross the inset outline.
      var edge = new Segment(new Vector3(polygon.get(i)), corners.get(i));
      if (intersectsAnyEdge(edge, polygon)) {
        logger.warn("Offset too big for polygon.");
        return OffsetResult.invalid();
      }
      var offsetEdge = new Segment(corners.get(i), new Vector3(polygon.get(i)));
      if (intersectsAnyEdge(offsetEdge, corners)) {
        logger.warn("Offset too big for polygon.");
        return OffsetResult.invalid();
      }
    }
    // check if polygon intersections
    boolean crossover = false;
    siteCombinations:
    for (var combination : pairs(corners)) {
      var otherCombinations = pairs(corners);
      for (var otherCombination : otherCombinations) {
        var current = new Segment(new Vector3(combination.first), new Vector3(combination.second));
        var other = new Segment(new Vector3(otherCombination.first), new Vector3(otherCombination.second));
        // A zero-length inset edge counts as a self-intersection.
        if (current.start.isSameAs(current.end)) {
          crossover = true;
          break siteCombinations;
        }
        // Edges joined end to start share a corner and are not tested against each other.
        if (current.start.isSameAs(other.end)) continue;
        if (current.end.isSameAs(other.start)) continue;
        Vector3 intersection = current.intersect(other, false, 0.1);
        if (intersection != null) {
          crossover = true;
          break siteCombinations;
        }
      }
    }
    if (crossover) {
      logger.warn("Offset too big for polygon. Inner space has self intersection");
      return OffsetResult.invalid(); // big offset makes self intersection
    }
    var innerNormal = computeNormal(corners);
    var samePlane = innerNormal.isSameDirection(normal);
    if (!samePlane) {
      logger.warn("Offset too big for polygon. Inner space is flipped");
      return OffsetResult.invalid(); // big offset flips normal vector
    }
    return new OffsetResult(corners, true);
  }

  private static boolean intersectsAnyEdge(Segment edge, List<? extends Point3> polygon) {
    for (var polygonEdge : pairs(polygon)) {
      var polygonSegment = new Segment(
          new Vector3(polygonEdge.first),
          new Vector3(polygonEdge.second));
      // Edges meeting at the tested segment's start always touch it there, so they are skipped.
      if (polygonSegment.start.isSameAs(edge.start)) continue;
      if (polygonSegment.end.isSameAs(edge.start)) continue;
      Vector3 intersection = edge.intersect(polygonSegment, false, 0.001);
      if (intersection != null) return true;
    }
    return false;
  }

  /**
   * This is the mean of the vertices, not an area-weighted center; an empty list throws rather
   * than dividing by zero.
   */
  public static Vector3 computeCentroid(List<? extends Point3> vertices) {
    if (vertices.isEmpty()) {
      throw new IllegalArgumentException("Points is empty");
    }

    double centerX = 0.0;
    double centerY = 0.0;
    double centerZ = 0.0;
    int count = 0;
    for (var p : vertices) {
      centerX += p.x();
      centerY += p.y();
      centerZ += p.z();
      count++;
    }
    return new Vector3(centerX / count, centerY / count, centerZ / count);
  }

  public static boolean containsPoint(List<? extends Point3> polygon, Vector3 point) {
    double sum = 0;
    var ray = new Vector3(point);
    var bounds = computeBounds(polygon);
    // quick rejection by the bounding box, with a margin of 0.1
    if (point.x() + 0.1 < bounds.minX
        || point.y() + 0.1 < bounds.minY
        || point.z() + 0.1 < bounds.minZ
        || point.x() > bounds.maxX + 0.1
        || point.y() > bounds.maxY + 0.1
        || point.z() > bounds.maxZ + 0.1) return false;
    var normal = computeNormal(polygon);
    for (int i = 0; i < polygon.size(); i++) {
      var start = new Vector3(polygon.get(i));
      var end = new Vector3(polygon.get((i + 1) % polygon.size()));
      var v1 = start.subtract(ray);
      var v2 = end.subtract(ray);
      double cosTheta = v1.dot(v2) /
          (sqrt(v1.lengthSquared()) * sqrt(v2.lengthSquared()));
      // Rounding can push the cosine slightly outside [-1, 1], where acos would return NaN.
      if (cosTheta > 1) cosTheta = 1;
      if (cosTheta < -1) cosTheta = -1;
      double angle = Math.acos(cosTheta);
      var cross = v1.cross(v2);
      // The sign comes from the polygon's own normal, so an inside point sums to +2π for either
      // winding; the center of the unit square gets four +π/2 terms, while an outside point sums
      // to about 0.
      var realAngle = angle * (cross.dot(normal) > 0 ? 1 : -1);
      sum += realAngle;
    }
    // inside when the winding angle is a full turn of 2 PI, tolerance 0.1 rad
    if (abs(sum - Math.PI * 2.0) < 0.1) {
      return true;
    }
    return false;
  }
}
