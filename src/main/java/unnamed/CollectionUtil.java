/*
 * Adapts java.util.function arguments to CollectionUtils by passing method references such as
 * mapper::apply and predicate::test, then returns whatever CollectionUtils gives back. concat and
 * reversed hand their arguments over directly, and no state is kept between calls.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

// CollectionUtils for callers that pass java.util.function types
public class CollectionUtil {

  public static <T, R> List<R> map(Iterable<T> iterable, Function<? super T, ? extends R> mapper) {
    // Evaluating mapper::apply throws NullPointerException at once when mapper is null, before
    // CollectionUtils runs; the same holds for each predicate and key reference below.
    return CollectionUtils.map(iterable, mapper::apply);
  }

  public static <T, R> List<R> flatMap(Iterable<T> iterable, Function<? super T, ? extends Collection<? extends R>> mapper) {
    return CollectionUtils.flatMap(iterable, mapper::apply);
  }

  public static <T> List<T> filter(Iterable<T> iterable, Predicate<? super T> predicate) {
    return CollectionUtils.filter(iterable, predicate::test);
  }

  public static <T> boolean anyMatch(Iterable<T> iterable, Predicate<? super T> predicate) {
    return CollectionUtils.anyMatch(iterable, predicate::test);
  }

  public static <T> boolean allMatch(Iterable<T> iterable, Predicate<? super T> predicate) {
    return CollectionUtils.allMatch(iterable, predicate::test);
  }

  @SafeVarargs
  public static <T> List<T> concat(Collection<? extends T>... collections) {
    // The varargs array itself is passed on, so a call with no arguments hands over an empty
    // array.
    return CollectionUtils.concat(collections);
  }

  public static <T> List<T> reversed(Collection<T> c) {
    return CollectionUtils.reversed(c);
  }

  public static <T> List<T> sortBy(Collection<T> values, Function<? super T, ? extends Comparable> key) {
    return CollectionUtils.sortBy(values, key::apply);
  }

  public static <T> T minBy(Collection<T> values, Function<? super T, ? extends Comparable> key) {
    return (T) CollectionUtils.minBy(values, key::apply);
  }
}
