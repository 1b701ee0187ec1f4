/*
 * Declares one method that returns the openings as a raw Collection.
 */
package unnamed;

import java.util.Collection;

public interface Openable {
    Collection getOpenings();
}
