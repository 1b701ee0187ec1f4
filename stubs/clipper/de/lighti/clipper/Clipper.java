// A small replacement of the Clipper library's API (de.lighti.clipper) used by PolygonClipper, backed by JTS.
package de.lighti.clipper;

public interface Clipper {
	/**
	 * Unlike the library, this stub has no UNION or XOR.
	 */
	enum ClipType { INTERSECTION, DIFFERENCE }

	enum PolyType { SUBJECT, CLIP }

	enum PolyFillType { NON_ZERO }

	enum JoinType { MITER }

	enum EndType { CLOSED_POLYGON }
}
