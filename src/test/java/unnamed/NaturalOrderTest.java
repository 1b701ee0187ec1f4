/*
 * Checks that ids sort by the numbers in them and not character by character, so Surface-2 comes
 * before Surface-10, both for strings and for elements compared by their id attribute.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class NaturalOrderTest {

    @Test
    void idsSortByTheirNumbersAsTheTablesAndTreesShowThem() {
        List<String> ids = new ArrayList<>(List.of("Surface-10", "Surface-2", "Space-1", "Surface-1"));
        ids.sort(new NaturalComparator());
        assertEquals(List.of("Space-1", "Surface-1", "Surface-2", "Surface-10"), ids);

        // Spaces are not counted, so "a 1" and "a1" compare as equal.
        assertEquals(0, NaturalComparator.compareNatural("a 1", "a1"));

        List<Element> surfaces = new ArrayList<>();
        for (String id : List.of("Surface-12", "Surface-3")) surfaces.add(new Element("Surface").setAttribute("id", id));
        surfaces.sort(new ElementIdComparator());
        assertEquals("Surface-3", surfaces.get(0).getAttributeValue("id"));
    }
}
