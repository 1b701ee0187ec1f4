/*
 * Runs boolean operations on coplanar 3D polygons with the Clipper library: intersection,
 * subtraction and a union that tracks which source loops each piece came from. Each public method
 * maps the first polygon's plane onto XY and scales x and y by 100000, because Clipper works on
 * integer LongPoints. It runs Clipper on those coordinates and maps the results back with the
 * inverse matrix. Differences grow every clip path by one scaled unit. Any holes left in a result
 * are removed by splitting the polygon along each hole's longest edge and subtracting again, and a
 * recursion past depth 3 throws DepthLimitException.
 */
package unnamed;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.ClipperOffset;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolygonClipper {
	private static final Logger log = LoggerFactory.getLogger(PolygonClipper.class);

	public static List intersect( final List vertices1, final List vertices2 ) {
		// Example: a local x of 0.123456 scales to 12345.6, toPath truncates that to 12345, and
		// the inverse maps it back to 0.12345. vertices2 is projected with vertices1's plane, so
		// it must lie in that plane.
		final Matrix4 planeToXY = PlaneTransforms.planeTransform( PolygonUtils.computeNormal( vertices1 ), (Vector3) vertices1.get( 0 ) ).multiply( Matrix4.scaling( 100000.0, 100000.0, 1.0 ) );
		final List polygons = intersectPolygons( PlaneTransforms.transformAll( vertices1, planeToXY ), PlaneTransforms.transformAll( vertices2, planeToXY ) );
		final Matrix4 xyToPlane = planeToXY.inverse();
		return CollectionUtils.map( polygons, polygon -> PlaneTransforms.transformAll( (List) polygon, xyToPlane ) );
	}

	/**
	 * An empty list returns the other list unchanged. Otherwise the result holds the overlap of
	 * each pair drawn from both lists, tagged with both loops' sources, plus each loop's remainder
	 * tagged with its own.
	 */
	public static List union( final List list1, final List list2 ) {
		if ( list1.isEmpty() ) {
			return list2;
		}
		if ( list2.isEmpty() ) {
			return list1;
		}
		final Matrix4 planeToXY = PlaneTransforms.planeTransform( PolygonUtils.computeNormal( ( (Loop) list1.get( 0 ) ).points ), (Vector3) ( (Loop) list1.get( 0 ) ).points.get( 0 ) ).multiply( Matrix4
				.scaling( 100000.0, 100000.0, 1.0 ) );
		final List localLoops1 = CollectionUtils.map( list1, loop -> new Loop( PlaneTransforms.transformAll( ( (Loop) loop ).points, planeToXY ), ( (Loop) loop ).sources ) );
		final List localLoops2 = CollectionUtils.map( list2, loop -> new Loop( PlaneTransforms.transformAll( ( (Loop) loop ).points, planeToXY ), ( (Loop) loop ).sources ) );
		// Overlaps of every pair of loops carry the sources of both
		final ArrayList intersections = new ArrayList();
		for ( Loop loop1 : (List<Loop>) localLoops1 ) {
			for ( Loop loop2 : (List<Loop>) localLoops2 ) {
				// Only pairs with one loop from each list are intersected; loops within the same
				// list are not.
				intersectPolygons( loop1.points, loop2.points ).forEach( points -> intersections.add( new Loop( (List) points, CollectionUtils.concat( loop1.sources, loop2.sources ) ) ) );
			}
		}
		final List intersectionPoints = CollectionUtils.map( intersections, loop -> ( (Loop) loop ).getPoints() );
		// Each loop minus all other loops and the overlaps keeps its own sources
		final ArrayList differences = new ArrayList();
		final List allLoops = CollectionUtils.concat( localLoops1, localLoops2 );
		for ( Loop loop : (List<Loop>) allLoops ) {
			// Other loops are excluded by identity, so two equal but distinct Loop objects still
			// clip each other.
			final List otherPoints = CollectionUtils.map( CollectionUtils.filter( (Iterable) allLoops, other -> other != loop ), other -> ( (Loop) other ).getPoints() );
			// Example: overlapping squares A and B give A∩B, A minus B and the overlap, and B
			// minus A and the overlap. Because clips are grown, the remainders pull back about one
			// scaled unit from shared borders.
			differencePaths( loop.points, CollectionUtils.concat( otherPoints, intersectionPoints ), 0 ).forEach( points -> differences.add( new Loop( (List) points, loop.sources ) ) );
		}
		final List merged = CollectionUtils.concat( intersections, differences );
		final Matrix4 xyToPlane = planeToXY.inverse();
		return CollectionUtils.map( merged, loop -> new Loop( PlaneTransforms.transformAll( ( (Loop) loop ).points, xyToPlane ), ( (Loop) loop ).sources ) );
	}

	public static List subtract( final List baseVertices, final List clipVertices ) {
		final Matrix4 planeToXY = PlaneTransforms.planeTransform( PolygonUtils.computeNormal( baseVertices ), (Vector3) baseVertices.get( 0 ) ).multiply( Matrix4.scaling( 100000.0, 100000.0, 1.0 ) );
		// Duplicate points are removed from both outlines before the difference, which starts at
		// depth 0.
		final List polygons = differencePaths( PolygonUtils.removeDuplicatePoints( PlaneTransforms.transformAll( baseVertices, planeToXY ) ), List.of( PolygonUtils.removeDuplicatePoints(
				PlaneTransforms.transformAll( clipVertices, planeToXY ) ) ), 0 );
		final Matrix4 xyToPlane = planeToXY.inverse();
		return CollectionUtils.map( polygons, polygon -> PlaneTransforms.transformAll( (List) polygon, xyToPlane ) );
	}

	private static List intersectPolygons( final List vertices1, final List vertices2 ) {
		final Path subject = toPath( vertices1 );
		final Path clip = toPath( vertices2 );
		final Paths solution = new Paths();
		final DefaultClipper clipper = new DefaultClipper();
		clipper.addPath( subject, Clipper.PolyType.SUBJECT, true );
		clipper.addPath( clip, Clipper.PolyType.CLIP, true );
		clipper.execute( Clipper.ClipType.INTERSECTION, solution, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO );
		return CollectionUtils.map( solution, path -> toPoints( (Path) path ) );
	}

	/**
	 * The depth is passed on to removeHoles, which counts how many split-and-subtract rounds have
	 * run.
	 */
	private static List differencePaths( final List subjectPath, final List clipPaths, final int depth ) {
		final PolyTree solution = new PolyTree();
		final DefaultClipper clipper = new DefaultClipper();
		clipper.addPath( toPath( subjectPath ), Clipper.PolyType.SUBJECT, true );
		// Clip polygons are grown by one unit before subtracting
		for ( final List clipPath : (List<List>) clipPaths ) {
			// The offset is 1.0 in scaled units, that is 0.00001 in plane units, and may yield
			// several paths.
			final Paths addPaths = offsetPath( toPath( clipPath ) );
			clipper.addPaths( addPaths, Clipper.PolyType.CLIP, true );
		}
		clipper.execute( Clipper.ClipType.DIFFERENCE, solution, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO );
		return collectPolygons( solution.getChilds(), depth );
	}

	/**
	 * Top-level nodes are outer polygons and their children are holes. Outer polygons nested
	 * inside holes are collected recursively at the same depth.
	 */
	private static List collectPolygons( final List rootProfiles, final int depth ) {
		final List profiles = new ArrayList<>();
		for ( final PolyNode node : (List<PolyNode>) rootProfiles ) {
			if ( node.isHole() ) {
				log.warn( "PolyNode should not be a hole. Ignoring." );
				continue;
			}
			// Children are holes; polygons nested inside them are collected on their own
			for ( final PolyNode child : node.getChilds() ) {
				profiles.addAll( collectPolygons( child.getChilds(), depth ) );
			}
			profiles.addAll( removeHoles( nodeToPoints( node ), CollectionUtils.map( node.getChilds(), e -> nodeToPoints( (PolyNode) e ) ), depth ) );
		}
		return profiles;
	}

	private static Paths offsetPath( final Path path ) {
		final Paths offsetPolygon = new Paths();
		final ClipperOffset co = new ClipperOffset();
		co.addPath( path, Clipper.JoinType.MITER, Clipper.EndType.CLOSED_POLYGON );
		co.execute( offsetPolygon, 1.0 );
		return offsetPolygon;
	}

	// Splits the polygon along the longest edge of each hole, then subtracts the holes from every piece
	private static List removeHoles( final List base, final List clips, final int depth ) {
		if ( clips.isEmpty() ) {
			// Without holes, the polygon is returned as a one-element list.
			return Arrays.asList( base );
		}
		// The split happens before the depth check, so the call at depth 3 splits and then throws.
		final List fragments = splitByEdges( base, CollectionUtils.map( clips, poly -> longestSegment( (List) poly ) ) );
		if ( depth >= 3 ) {
			throw new DepthLimitException( "Maximum depth reached for removeHoles" );
		}
		// Each fragment is differenced against the same holes at depth + 1, which may recurse back
		// here if holes remain.
		return CollectionUtils.flatMap( fragments, fragment -> differencePaths( (List) fragment, clips, depth + 1 ) );
	}

	private static List splitByEdges( final List path, final List edges ) {
		List splitPolys = new ArrayList( Arrays.asList( path ) );
		final Vector3 pathNormal = PolygonUtils.computeNormal( path );
		for ( final Segment edge : (List<Segment>) edges ) {
			final List newPolys = new ArrayList();
			for ( final List poly : (List<List>) splitPolys ) {
				// The plane contains the edge and its normal lies in the polygon's plane, so each
				// side of it is a half of the polygon. n edges can yield up to 2 to the power n
				// pieces.
				final Plane plane = new Plane( edge.start, edge.direction().cross( pathNormal ) );
				List left;
				if ( !( left = SegmentClipper.clipSegments( poly, plane ) ).isEmpty() ) {
					newPolys.add( left );
				}
				List right;
				// The flipped plane keeps the other side; a side with fewer than three points
				// comes back empty and is dropped.
				if ( !( right = SegmentClipper.clipSegments( poly, plane.flip() ) ).isEmpty() ) {
					newPolys.add( right );
				}
			}
			splitPolys = newPolys;
		}
		return splitPolys;
	}

	private static List toPoints( final Path path ) {
		final List points = new ArrayList();
		for ( final Point.LongPoint p : path ) {
			points.add( new Vector3( p.getX(), p.getY(), 0.0 ) );
		}
		return points;
	}

	private static List nodeToPoints( final PolyNode node ) {
		return toPoints( node.getPolygon() );
	}

	private static Path toPath( final List vertices ) {
		final Path path = new Path();
		for ( final Point3 v : (List<Point3>) vertices ) {
			// The casts truncate toward zero and z is discarded, so vertices must already be in
			// scaled plane-local coordinates.
			path.add( new Point.LongPoint( (long) v.x(), (long) v.y(), 0L ) );
		}
		return path;
	}

	private static Segment longestSegment( final List polygon ) {
		// Edges come from PairUtils.pairs over the vertices, and among equally long edges maxBy
		// keeps the first.
		return (Segment) maxBy( CollectionUtils.map( PairUtils.pairs( polygon ), pair -> new Segment( (Vector3) ( (Pair) pair ).first, (Vector3) ( (Pair) pair ).second ) ),
				segLine -> Math.sqrt( ( (Segment) segLine ).end.subtract( ( (Segment) segLine ).start ).lengthSquared() ) );
	}

	// First element with the largest value of f
	private static <E> E maxBy( final Collection c, final Mapper f ) {
		Object max = null;
		Comparable maxValue = null;
		for ( final Object object : c ) {
			final Comparable value = (Comparable) f.apply( object );
			// Only a strictly larger value replaces the current one, so ties keep the earlier
			// element; an empty collection returns null.
			if ( maxValue != null && maxValue.compareTo( value ) >= 0 ) {
				continue;
			}
			maxValue = value;
			max = object;
		}
		return (E) max;
	}
}
