/*
 * A Predicate over Object that adds no methods and serves as a named type.
 */
package unnamed;

import java.util.function.Predicate;

public interface IterablePredicate extends Predicate<Object> {
}
