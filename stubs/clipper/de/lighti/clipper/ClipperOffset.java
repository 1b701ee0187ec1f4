// A small replacement of the Clipper library's API (de.lighti.clipper) used by PolygonClipper, backed by JTS.
package de.lighti.clipper;

import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

public final class ClipperOffset {
	private final Paths paths = new Paths();

	/**
	 * Ignores joinType and endType, which the library honours.
	 */
	public void addPath( final Path path, final Clipper.JoinType joinType, final Clipper.EndType endType ) {
		paths.add( path );
	}

	// Grows the union of the paths by delta with mitred corners (miter limit 2), whatever their orientation
	public void execute( final Paths solution, final double delta ) {
		final BufferParameters parameters = new BufferParameters();
		parameters.setJoinStyle( BufferParameters.JOIN_MITRE );
		parameters.setMitreLimit( 2.0 );
		solution.clear();
		DefaultClipper.toTree( BufferOp.bufferOp( DefaultClipper.union( paths ), delta, parameters ), new PolyTree(), solution );
	}
}
