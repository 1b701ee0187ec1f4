/*
 * traceLoops turns wall edges into closed loops of edges. The test cases show two rooms sharing a
 * wall and giving one loop each, and walls that end nowhere left out of every loop. Each edge's
 * weight serves as its label when loops are compared.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LoopTracerTest {

    @Test
    void twoRoomsSharingAWallGiveTwoLoopsAndDanglingWallsAreDropped() {
        Point2 a = new Point2(0, 0), b = new Point2(2, 0), c = new Point2(4, 0);
        Point2 d = new Point2(4, 2), e = new Point2(2, 2), f = new Point2(0, 2), stub = new Point2(1, 1);
        // A 4 by 2 rectangle split at x = 2 by "mid", plus "dangling" running from f into the left
        // room and stopping at (1,1).
        List<Edge> walls = List.of(new Edge(a, b, "s1"), new Edge(b, c, "s2"), new Edge(c, d, "e"), new Edge(d, e, "n2"),
                new Edge(e, f, "n1"), new Edge(f, a, "w"), new Edge(b, e, "mid"), new Edge(f, stub, "dangling"));
        List<List<Edge>> loops = LoopTracer.traceLoops(walls);
        assertEquals(2, loops.size());
        // Loops are compared as sets of labels, since neither the order of the loops nor the start
        // of each loop is asserted.
        Set<Set<Object>> rooms = Set.copyOf(loops.stream().map(l -> Set.copyOf(l.stream().map(edge -> edge.weight).toList())).toList());
        assertEquals(Set.of(Set.of("s1", "mid", "n1", "w"), Set.of("s2", "e", "n2", "mid")), rooms);
        for (List<Edge> loop : loops) {
            for (int i = 0; i < loop.size(); i++) {
                // Each edge must end where the next one starts, wrapping around. mid is given as b
                // to e, so one of the loops must hold it running from e to b.
                assertEquals(loop.get(i).to, loop.get((i + 1) % loop.size()).from);
            }
        }
    }

    @Test
    void aStemWithTwoDanglingBranchesIsDroppedWhole() {
        Point2 a = new Point2(0, 0), b = new Point2(4, 0), c = new Point2(4, 4), d = new Point2(0, 4);
        Point2 q = new Point2(1, 1), r = new Point2(2, 1), s = new Point2(1, 2);
        // "stem" runs from corner a to q inside the square, and the two branches from q end at r
        // and s. Without its branches the stem also ends nowhere, so all three are dropped.
        List<Edge> walls = List.of(new Edge(d, a, "w"), new Edge(a, b, "s"), new Edge(b, c, "e"), new Edge(c, d, "n"),
                new Edge(q, r, "branch1"), new Edge(q, s, "branch2"), new Edge(a, q, "stem"));
        List<List<Edge>> loops = LoopTracer.traceLoops(walls);
        assertEquals(List.of(Set.of("s", "e", "n", "w")), loops.stream().map(l -> Set.copyOf(l.stream().map(edge -> edge.weight).toList())).toList());
    }
}
