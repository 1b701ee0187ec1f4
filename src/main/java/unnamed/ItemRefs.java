/*
 * Holds three raw lists of ids for one item, one list per kind, and can merge them into one list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// The gbXML ids behind one tree item of the gbXML view.
final class ItemRefs {
    final List spaces;
    final List surfaces;
    final List openings;

    ItemRefs(List spaces, List surfaces, List openings) {
        this.spaces = spaces;
        this.surfaces = surfaces;
        this.openings = openings;
    }

    /**
     * Builds a new list on each call: spaces, then surfaces, then openings, skipping any null list
     * and keeping duplicates.
     */
    final List allIds() {
        List ids = new ArrayList();
        for (List list : new List[] {spaces, surfaces, openings}) {
            if (list != null) {
                ids.addAll(list);
            }
        }
        return ids;
    }
}
