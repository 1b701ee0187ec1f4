package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class SegmentClipper {
	// Drops edges with both ends in front of the plane and moves the end in front of the plane of a crossing edge onto the plane
	public static List clipSegments( final List points, final Plane plane ) {
		// Output is the kept start and end points in edge order with duplicates removed. Fewer
		// than 3 remaining points gives an empty list.
		final List clippedSegments = new ArrayList();
		PairUtils.pairs( points ).forEach( pair -> {
			final Segment segment = new Segment( (Vector3) pair.first, (Vector3) pair.second );
			final boolean insideA = plane.isInFront( segment.start );
			final boolean insideB = plane.isInFront( segment.end );
			boolean drop;
			if ( insideA && insideB ) {
				segment.start = null;
				segment.end = null;
				drop = true;
			} else {
				final Vector3 intersection;
				// When clipAgainst returns null, the crossing edge is kept unchanged.
				if ( ( insideA || insideB ) && ( intersection = segment.clipAgainst( plane ) ) != null ) {
					if ( insideA ) {
						segment.start = intersection;
					} else if ( insideB ) {
						segment.end = intersection;
					}
				}
				drop = false;
			}
			if ( !drop ) {
				clippedSegments.add( segment.start );
				clippedSegments.add( segment.end );
			}
		} );
		final List result;
		if ( ( result = PolygonUtils.removeDuplicatePoints( clippedSegments ) ).size() < 3 ) {
			return new ArrayList();
		}
		return result;
	}
}
