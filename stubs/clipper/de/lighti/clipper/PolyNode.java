// A small replacement of the Clipper library's API (de.lighti.clipper) used by PolygonClipper, backed by JTS.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.List;

public class PolyNode {
	final List<PolyNode> childs = new ArrayList<>();
	final Path polygon;
	final boolean hole;

	PolyNode( final Path polygon, final boolean hole ) {
		this.polygon = polygon;
		this.hole = hole;
	}

	public List<PolyNode> getChilds() {
		return childs;
	}

	public Path getPolygon() {
		return polygon;
	}

	/**
	 * Gives the flag fixed at construction, while the library works it out from the node's depth
	 * among its parents.
	 */
	public boolean isHole() {
		return hole;
	}
}
