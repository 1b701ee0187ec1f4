/*
 * Finds the closed faces that a newly added line completes among the existing lines. For each
 * existing line sharing an end point with the new line, it derives a plane normal from their end
 * points and skips normals already handled or shorter than 0.9. It then gathers every line within
 * 0.001 of that plane and moves those lines into plane-local coordinates where the plane sits at z
 * = 0. There their end points go through a 2D point index, and LoopTracer traces loops from the
 * resulting edges. Loops are mapped back to world space and returned as vertex lists only when one
 * of their edges matches the new line.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class FaceCutter {
	public static List cutFaces( final List existingLines, final Line newLine ) {
		final List cutFaces = new ArrayList();
		final Set seen = new HashSet();
		// Lines sharing an end point with the new line each span a candidate plane
		for ( final Line existingLine : (List<Line>) CollectionUtils.filter( (Iterable) existingLines, l -> {
			final Line line = (Line) l;
			if (line == newLine) {
				return Boolean.FALSE;
			}
			if (line.getStart().isSame(newLine.getStart())) {
				return Boolean.TRUE;
			}
			if (line.getStart().isSame(newLine.getEnd())) {
				return Boolean.TRUE;
			}
			if (line.getEnd().isSame(newLine.getStart())) {
				return Boolean.TRUE;
			}
			if (line.getEnd().isSame(newLine.getEnd())) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} ) ) {
			final Vector3 a = existingLine.getStart();
			final Vector3 b = existingLine.getEnd();
			final Vector3 c = newLine.getStart();
			final Vector3 d = newLine.getEnd();
			final Vector3 normal;
			// When the new line's start is the shared end point, its far end d is the third point;
			// otherwise c is used. Example: existing (0,0,0)-(1,0,0) and new (1,0,0)-(1,1,0) give
			// c equal to b, so the normal comes from (0,0,0), (1,0,0), (1,1,0).
			if ( c.isSame( a ) || c.isSame( b ) ) {
				normal = PolygonUtils.computeNormal( List.of( a, b, d ) );
			} else {
				normal = PolygonUtils.computeNormal( List.of( a, b, c ) );
			}
			// The new line's start lies on the plane whichever end point was shared.
			final Plane slicingPlane = new Plane( newLine.getStart(), normal );
			// The key is recorded before the length test, so a rejected normal also blocks later
			// candidates that quantize to the same key.
			if ( !seen.contains( quantizedKey( normal ) ) ) {
				seen.add( quantizedKey( normal ) );
				if ( Math.sqrt( normal.lengthSquared() ) < 0.9 ) {
					continue;
				}
				final List allLines = CollectionUtils.filter( (Iterable) existingLines, l -> {
					final Line line = (Line) l;
					if ( slicingPlane.distance( line.getStart() ) > 0.001 ) {
						return Boolean.FALSE;
					}
					if ( slicingPlane.distance( line.getEnd() ) > 0.001 ) {
						return Boolean.FALSE;
					}
					return Boolean.TRUE;
				} );
				// After this transform, points on the plane have z near 0, which is why projectXY
				// can drop z.
				final Matrix4 planeTransform = PlaneTransforms.planeTransform( slicingPlane.normal, slicingPlane.origin );
				final List localLines = CollectionUtils.map( allLines, l -> {
					final Line line = (Line) l;
					final Vector3 localStart = planeTransform.transformPoint( line.getStart() );
					final Vector3 localEnd = planeTransform.transformPoint( line.getEnd() );
					final Line localLine;
					( localLine = new Line() ).start = localStart;
					localLine.end = localEnd;
					return localLine;
				} );
				final PointIndex2D pointIndex = new PointIndex2D();
				final List localEdges = new ArrayList();
				for ( final Line localLine : (List<Line>) localLines ) {
					final Point2 localP1 = projectXY( localLine.getStart() );
					final Point2 localP2 = projectXY( localLine.getEnd() );
					// Both ends go through the one index shared by all edges of this plane, so
					// edges can meet at points the index has already returned.
					final Point2 gridP1 = (Point2) pointIndex.getOrCompute( localP1, (Function<Point2, Point2>) p -> localP1 );
					final Point2 gridP2 = (Point2) pointIndex.getOrCompute( localP2, (Function<Point2, Point2>) p -> localP2 );
					localEdges.add( new Edge( gridP1, gridP2, localLine ) );
				}
				final List loops = LoopTracer.traceLoops( localEdges );
				for ( final List localLoop : (List<List>) loops ) {
					// Each edge contributes its end point; z is 0 because the loop is still in
					// plane-local coordinates.
					final List vertices = CollectionUtils.map( localLoop, e -> {
						final Point2 end = ( (Edge) e ).end;
						return new Vector3( end.coords[0], end.coords[1], 0.0 );
					} );
					final Matrix4 localToPlane = planeTransform.inverse();
					final List finalLoopVerts = CollectionUtils.map( vertices, v -> localToPlane.transformPoint( (Vector3) v ) );
					// Only loops that have the new line as one of their edges are kept
					boolean containsLine = false;
					for ( int i = 0; i < finalLoopVerts.size(); i++ ) {
						final Vector3 a2 = (Vector3) finalLoopVerts.get( i );
						// The modulo wraps the last vertex to the first, so the closing edge is
						// tested too.
						final Vector3 b2 = (Vector3) finalLoopVerts.get( ( i + 1 ) % finalLoopVerts.size() );
						if ( newLine.getStart().isSame( a2 ) && newLine.getEnd().isSame( b2 ) ) {
							containsLine = true;
							break;
						} else if ( newLine.getStart().isSame( b2 ) && newLine.getEnd().isSame( a2 ) ) {
							containsLine = true;
							break;
						}
					}
					if ( containsLine ) {
						cutFaces.add( finalLoopVerts );
					}
				}
			}
		}
		return cutFaces;
	}

	// Quantizes a normal for duplicate detection; the sign is flipped when an odd number of components is positive
	private static Object quantizedKey( Vector3 v ) {
		// The XOR is true for an odd number of positive components. Example: (0,0,1) has one, so
		// it flips to (0,0,-1); (0,0,-1) has none and stays, so both give the key [0,0,-100].
		if ( v.x() > 0.0 ^ v.y() > 0.0 ^ v.z() > 0.0 ) {
			v = v.scale( -1.0 );
		}
		// The int cast truncates toward zero, so 0.999 becomes 99 and -0.004 becomes 0.
		return List.of( (int) ( v.x() * 100.0 ), (int) ( v.y() * 100.0 ), (int) ( v.z() * 100.0 ) );
	}

	private static Point2 projectXY( final Vector3 v ) {
		return new Point2( v.x(), v.y() );
	}
}
