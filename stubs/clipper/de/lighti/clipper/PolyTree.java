// A small replacement of the Clipper library's API (de.lighti.clipper) used by PolygonClipper, backed by JTS.
package de.lighti.clipper;

/**
 * Has none of the library's PolyTree helpers, such as getTotalSize.
 */
public final class PolyTree extends PolyNode {
	public PolyTree() {
		super( new Path(), false );
	}
}
