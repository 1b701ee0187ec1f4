// A small replacement of the Clipper library's API (de.lighti.clipper) used by PolygonClipper, backed by JTS.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.algorithm.Area;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.geom.util.PolygonExtracter;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;

public final class DefaultClipper implements Clipper {
	// Results are snap-rounded to the integer grid, as Clipper rounds its intersections
	private static final PrecisionModel GRID = new PrecisionModel( 1.0 );
	private static final GeometryFactory FACTORY = new GeometryFactory( GRID );
	private final Paths subject = new Paths();
	private final Paths clip = new Paths();

	/**
	 * The closed flag is ignored and this returns true for any path, unlike Clipper, which returns
	 * false for a path with too few vertices.
	 */
	public boolean addPath( final Path path, final PolyType type, final boolean closed ) {
		return ( type == PolyType.SUBJECT ? subject : clip ).add( path );
	}

	public boolean addPaths( final Paths paths, final PolyType type, final boolean closed ) {
		return ( type == PolyType.SUBJECT ? subject : clip ).addAll( paths );
	}

	/**
	 * Both fill types are ignored and every input is merged by union, whereas Clipper honours
	 * even-odd, non-zero, positive and negative fills.
	 */
	public boolean execute( final ClipType clipType, final Paths solution, final PolyFillType subjectFill, final PolyFillType clipFill ) {
		solution.clear();
		toTree( overlay( clipType ), new PolyTree(), solution );
		return true;
	}

	public boolean execute( final ClipType clipType, final PolyTree solution, final PolyFillType subjectFill, final PolyFillType clipFill ) {
		solution.childs.clear();
		toTree( overlay( clipType ), solution, new Paths() );
		return true;
	}

	private Geometry overlay( final ClipType clipType ) {
		// Only INTERSECTION is honoured here; UNION and XOR fall through to a difference, while
		// Clipper computes both.
		return OverlayNG.overlay( union( subject ), union( clip ), clipType == ClipType.INTERSECTION ? OverlayNG.INTERSECTION : OverlayNG.DIFFERENCE, GRID );
	}

	// Non-zero fill: the area covered by any of the paths
	static Geometry union( final Paths paths ) {
		final List<Geometry> polygons = new ArrayList<>();
		for ( final Path path : paths ) {
			if ( path.size() < 3 ) {
				continue;
			}
			final Coordinate[] ring = new Coordinate[path.size() + 1];
			for ( int i = 0; i < ring.length; i++ ) {
				final Point.LongPoint p = path.get( i % path.size() );
				ring[i] = new Coordinate( p.x, p.y );
			}
			polygons.add( GeometryFixer.fix( FACTORY.createPolygon( ring ) ) );
		}
		return UnaryUnionNG.union( polygons, FACTORY, GRID );
	}

	// Outer contours counter-clockwise holding their clockwise holes; a polygon inside a hole is a child of the smallest such hole
	static void toTree( final Geometry geometry, final PolyTree tree, final Paths flat ) {
		final List<Polygon> polygons = PolygonExtracter.getPolygons( geometry );
		polygons.removeIf( Polygon::isEmpty );
		final Map<PolyNode, Coordinate[]> holes = new HashMap<>();
		final List<PolyNode> outers = new ArrayList<>();
		for ( final Polygon polygon : polygons ) {
			final PolyNode outer = new PolyNode( toPath( polygon.getExteriorRing().getCoordinates(), true ), false );
			outers.add( outer );
			flat.add( outer.polygon );
			for ( int i = 0; i < polygon.getNumInteriorRing(); i++ ) {
				final Coordinate[] ring = polygon.getInteriorRingN( i ).getCoordinates();
				final PolyNode hole = new PolyNode( toPath( ring, false ), true );
				outer.childs.add( hole );
				holes.put( hole, ring );
				flat.add( hole.polygon );
			}
		}
		for ( int i = 0; i < outers.size(); i++ ) {
			final Coordinate inside = polygons.get( i ).getInteriorPoint().getCoordinate();
			PolyNode parent = tree;
			double parentArea = Double.MAX_VALUE;
			for ( final Map.Entry<PolyNode, Coordinate[]> hole : holes.entrySet() ) {
				final double area = Area.ofRing( hole.getValue() );
				if ( area < parentArea && PointLocation.isInRing( inside, hole.getValue() ) ) {
					parent = hole.getKey();
					parentArea = area;
				}
			}
			parent.childs.add( outers.get( i ) );
		}
	}

	// The ring without its closing point and without duplicate or collinear vertices
	private static Path toPath( final Coordinate[] ring, final boolean counterClockwise ) {
		if ( Orientation.isCCW( ring ) != counterClockwise ) {
			CoordinateArrays.reverse( ring );
		}
		final Path path = new Path();
		for ( int i = 0; i < ring.length - 1; i++ ) {
			path.add( new Point.LongPoint( Math.round( ring[i].x ), Math.round( ring[i].y ), 0L ) );
		}
		for ( int i = 0; path.size() > 2 && i < path.size(); ) {
			final Point.LongPoint a = path.get( ( i + path.size() - 1 ) % path.size() );
			final Point.LongPoint b = path.get( i );
			final Point.LongPoint c = path.get( ( i + 1 ) % path.size() );
			if ( ( b.x - a.x ) * ( c.y - b.y ) == ( b.y - a.y ) * ( c.x - b.x ) ) {
				path.remove( i );
				i = Math.max( i - 1, 0 );
			} else {
				i++;
			}
		}
		return path;
	}
}
