/*
 * Orders XML elements by their id attribute using natural comparison. Elements with the same id
 * compare as equal, so they share one slot in a sorted map.
 */
package unnamed;

import java.util.Comparator;

import org.jdom2.Element;

final class ElementIdComparator implements Comparator {
	private NaturalComparator idComparator;

	ElementIdComparator() {
		idComparator = new NaturalComparator();
	}

	public final int compare(Object a, Object b) {
		Element first = (Element) a;
		Element second = (Element) b;
		return NaturalComparator.compareNatural(first.getAttributeValue("id"), second.getAttributeValue("id"));
	}
}
