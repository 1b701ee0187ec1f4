// A small replacement of the Clipper library's API (de.lighti.clipper) used by PolygonClipper, backed by JTS.
package de.lighti.clipper;

import java.util.ArrayList;

/**
 * Only the bare list; the library's Paths also offers helpers such as reversePaths.
 */
public final class Paths extends ArrayList<Path> {
}
