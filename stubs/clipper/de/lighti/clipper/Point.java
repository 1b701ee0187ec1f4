// A small replacement of the Clipper library's API (de.lighti.clipper) used by PolygonClipper, backed by JTS.
package de.lighti.clipper;

public final class Point {
	private Point() {
	}

	/**
	 * Unlike the library's LongPoint, this has no setters and no getZ.
	 */
	public static final class LongPoint {
		final long x;
		final long y;

		// z is always 0 here and is not kept
		public LongPoint( final long x, final long y, final long z ) {
			this.x = x;
			this.y = y;
		}

		public long getX() {
			return x;
		}

		public long getY() {
			return y;
		}
	}
}
