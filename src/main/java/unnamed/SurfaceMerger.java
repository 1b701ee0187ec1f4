/*
 * Turns a building block's walls into edges and passes them to LoopTracer.traceLoops. Wall corners
 * are joined first. Walls of length 0.001 or less become no edge; instead their start point is
 * redirected to their end in the other edges.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class SurfaceMerger {
	public static List merge( final BuildingBlock block ) {
		block.joinWallCorners();
		return LoopTracer.traceLoops( mergeSurfaces( block ) );
	}

	private static List mergeSurfaces( final BuildingBlock block ) {
		final List<Edge> edges = new ArrayList();
		final Map vertexOverrides = new HashMap();
		block.interiorWalls.forEach( (Consumer<WallSegment>) wall -> {
			// Example: a wall from (2,0) to (2,0.0005) has length 0.0005, so it is dropped and
			// (2,0) is mapped to (2,0.0005).
			if ( edgeLength( wall ) > 0.001 ) {
				edges.add( new Edge( wall.getStartVector(), wall.end.getPoint(), wall ) );
			} else {
				vertexOverrides.put( wall.getStartVector(), wall.end.getPoint() );
			}
		} );
		block.exteriorWalls.forEach( (Consumer<WallSegment>) wall -> {
			if ( edgeLength( wall ) > 0.001 ) {
				edges.add( new Edge( wall.getStartVector(), wall.end.getPoint(), wall ) );
			} else {
				vertexOverrides.put( wall.getStartVector(), wall.end.getPoint() );
			}
		} );
		// End points at the start of a near-zero-length wall are moved to that wall's end
		return CollectionUtils.map( edges, e -> {
			final Edge edge = (Edge) e;
			// Each endpoint is looked up only once, so a redirected target is not redirected
			// again.
			return new Edge( (Point2) vertexOverrides.getOrDefault( edge.getStart(), edge.getStart() ), (Point2) vertexOverrides.getOrDefault( edge.end, edge.end ), (WallSegment) edge.source );
		} );
	}

	private static double edgeLength( final WallSegment wall ) {
		// Euclidean distance between the wall's start and end.
		return Math.sqrt( ( wall.getStartVector().subtract( wall.end.getPoint() ) ).lengthSquared() );
	}
}
