/*
 * Finds closed loops in a set of 2D edges. traceLoops first strips edges that lead to dead-end
 * points, using pruneDangling. It then adds a reversed copy of every remaining edge, so each
 * segment can be walked in both directions. collectLoops walks from each unused directed edge,
 * always taking the leftmost-turning successor, and keeps a walk only if it returns to its start
 * with turns summing to about -360 degrees. Each directed edge joins at most one walk, and points
 * are matched by reference (==) during the walk.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class LoopTracer {

    /**
     * Returns a raw list of loops, each a list of directed Edge objects in walk order.
     */
    public static List traceLoops(List edges) {
        return collectLoops(new LinkedHashSet<>(withReversed(pruneDangling(edges))));
    }

    private static List withReversed(List edges) {
        // Each segment now appears twice, once per direction, so its two sides can each close a
        // different loop.
        return CollectionUtils.concat(edges, CollectionUtils.map(edges, edge -> new Edge(((Edge) edge).to, ((Edge) edge).from, ((Edge) edge).weight)));
    }

    // Follows the sharpest turn at every point; a closed walk whose turns add up to -360 degrees is a loop.
    private static List collectLoops(Set edges) {
        List loops = new ArrayList<>();
        // visited is shared across all start edges, so an edge placed in any walk is never reused,
        // whether that walk was kept or dropped.
        Set visited = new HashSet<>();
        // Built once over the whole directed set, so reversed edges are candidates too.
        Map successors = successorMap((Collection) edges);

        for (var edge : new ArrayList<Edge>(edges)) {
            Edge first;
            Edge current = first = edge;
            List loop = new ArrayList<>(List.of(current));
            double total = 0;
            if (visited.contains(current))
                continue;

            var start = current.from;
            visited.add(current);

            // The walk ends when it reaches the start point again (compared with ==), or breaks
            // below on a dead end or on an edge another walk already used.
            while (current.to != start) {
                Edge next = null;
                double best = Double.POSITIVE_INFINITY;

                for (var candidate : (Set<Edge>) successors.getOrDefault(current, Collections.emptySet())) {
                    // Skips candidates not attached at current's end point (compared by identity),
                    // and skips the U-turn back to where current started.
                    if (current.to != candidate.from
                            || current.from == candidate.to)
                        continue;

                    // turnAngle returns heading(current) minus heading(candidate), so the smallest
                    // value is the leftmost turn. Heading 0 followed by heading 90 gives -90;
                    // heading 0 followed by heading -90 gives +90.
                    double angle = turnAngle(current, candidate);
                    if (angle < best) {
                        best = angle;
                        next = candidate;
                    }
                }

                // Edges of a dropped walk stay in visited, so they can neither start nor join a
                // later walk.
                if (next == null || visited.contains(next))
                    break;

                current = next;
                total += best;
                loop.add(current);
                visited.add(current);

                // Closing adds the turn from the last edge back into the first. A counterclockwise
                // square turns -90 four times, sums to -360 and is kept. The same square walked
                // clockwise sums to +360 and is dropped, which discards an outer boundary. The
                // 1-degree tolerance absorbs floating-point error.
                if (current.to == start) {
                    total += turnAngle(current, first);
                    if (Math.abs(total + 360.0) < 1.0) {
                        loops.add(loop);
                    }
                }
            }
        }

        return loops;
    }

    /**
     * Maps each edge to the other edges that start where it ends, matched by identity. The
     * all-pairs scan costs O(n squared).
     */
    private static Map successorMap(Collection edges) {
        Map map = new HashMap<>();
        for (var edge : (Collection<Edge>) edges) {
            var list = CollectionUtils.filter((Iterable) edges, other ->
                    edge != (Edge) other && edge.to == ((Edge) other).from);

            map.put(edge, new LinkedHashSet<>(list));
        }

        return map;
    }

    /**
     * Maps each edge to every other edge sharing any endpoint in either role, so pruneDangling
     * knows which edges to recheck after a removal.
     */
    private static Map adjacencyMap(Collection edges) {
        Map map = new HashMap<>();
        for (var edge : (Collection<Edge>) edges) {
            var list = CollectionUtils.filter((Iterable) edges, other -> {
                var candidate = (Edge) other;
                return edge != candidate
                        && (edge.to == candidate.from
                        || edge.from == candidate.to
                        || edge.from == candidate.from
                        || edge.to == candidate.to);
            });

            map.put(edge, new LinkedHashSet<>(list));
        }

        return map;
    }

    // Repeatedly removes edges that end in a point used by only one edge.
    private static List pruneDangling(List list) {
        // Empty input returns the same list object.
        if (list.isEmpty())
            return list;

        var adjacency = adjacencyMap((Collection) list);
        Set leafPoints = new HashSet();
        var degree = new HashMap();

        // Counts edge ends per point, keyed through Point2 equality. A count of 1 means the point
        // ends exactly one edge.
        for (var edge : (List<Edge>) list) {
            degree.merge(edge.from, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
            degree.merge(edge.to, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
        }

        degree.forEach( (BiConsumer<Point2, Integer>) (point, count) -> {
            if (count == 1)
                leafPoints.add(point);
        });

        var dangling = new HashSet<Edge>();
        for (var edge : (List<Edge>) list) {
            if (leafPoints.contains(edge.from) || leafPoints.contains(edge.to))
                dangling.add(edge);
        }

        var visited = new HashSet<Edge>();
        var queue = new ArrayList<Edge>();
        queue.addAll(dangling);

        // Works the queue as a stack. Example: path A-B-C attached to triangle C-D-E. A has degree
        // 1, so A-B goes, and B drops to 1 and becomes a leaf. B-C is queued as a neighbour and
        // goes too. C drops from 3 to 2, so the triangle stays.
        while (!queue.isEmpty()) {
            var edge = queue.remove(queue.size() - 1);
            // Skipping visited edges stops a second decrement of the same endpoints.
            if (visited.contains(edge))
                continue;

            // A queued edge that touches no leaf is ignored for now, but a later neighbour removal
            // can queue it again.
            if (leafPoints.contains(edge.from) || leafPoints.contains(edge.to)) {
                visited.add(edge);
                dangling.add(edge);
                degree.compute(edge.from, (BiFunction<Point2, Integer, Integer>) (point, count) -> count - 1);
                degree.compute(edge.to, (BiFunction<Point2, Integer, Integer>) (point, count) -> count - 1);

                if ((Integer) degree.get(edge.from) == 1)
                    leafPoints.add(edge.from);
                if ((Integer) degree.get(edge.to) == 1)
                    leafPoints.add(edge.to);

                queue.addAll((Collection<Edge>) adjacency.get(edge));
            }
        }

        // Survivors keep their input order.
        var result = new ArrayList<Edge>(list);
        result.removeAll(dangling);

        return result;
    }

    // Signed angle between the two edge directions, in (-180, 180] degrees.
    private static double turnAngle(Edge first, Edge second) {
        // The raw difference of the two headings lies in (-360, 360) and is wrapped below. For
        // headings 170 and -170, the raw value is 340, which becomes -20.
        double degrees = Math.toDegrees(
                Math.atan2(
                        first.to.coords[1] - first.from.coords[1],
                        first.to.coords[0] - first.from.coords[0]

                        )
                        - Math.atan2(
                                second.to.coords[1] - second.from.coords[1],
                                second.to.coords[0] - second.from.coords[0]
                        )
        );

        if (degrees > 180.0)
            degrees -= 360.0;

        if (degrees <= -180.0)
            degrees += 360.0;

        return degrees;
    }
}
