package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class CollectionUtil {

  public static <T, R> List<R> map(Iterable<T> iterable, Function<? super T, ? extends R> mapper) {
    var result = new ArrayList<R>();
    iterable.forEach(e -> result.add(mapper.apply(e)));
    return result;
  }

  public static <T, R> List<R> flatMap(Iterable<T> iterable, Function<? super T, ? extends Collection<? extends R>> mapper) {
    var result = new ArrayList<R>();
    iterable.forEach(e -> result.addAll(mapper.apply(e)));
    return result;
  }

  public static <T> List<T> filter(Iterable<T> iterable, Predicate<? super T> predicate) {
    var result = new ArrayList<T>();
    iterable.forEach(e -> {
      if (predicate.test(e)) {
        result.add(e);
      }
    });
    return result;
  }

  public static <T> boolean anyMatch(Iterable<T> iterable, Predicate<? super T> predicate) {
    for (T e : iterable) {
      if (predicate.test(e)) {
        return true;
      }
    }
    return false;
  }

  public static <T> boolean allMatch(Iterable<T> iterable, Predicate<? super T> predicate) {
    return !anyMatch(iterable, predicate.negate());
  }

  @SafeVarargs
  public static <T> List<T> concat(Collection<? extends T>... collections) {
    var result = new ArrayList<T>();
    for (var c : collections) {
      result.addAll(c);
    }
    return result;
  }

  public static <T> List<T> reversed(Collection<T> c) {
    var list = new ArrayList<>(c);
    Collections.reverse(list);
    return list;
  }

  public static <T> List<T> sortBy(Collection<T> values, Function<? super T, ? extends Comparable> key) {
    var list = new ArrayList<>(values);
    list.sort((a, b) -> key.apply(a).compareTo(key.apply(b)));
    return list;
  }

  public static <T> T minBy(Collection<T> values, Function<? super T, ? extends Comparable> key) {
    T min = null;
    for (T v : values) {
      if (min == null || key.apply(v).compareTo(key.apply(min)) < 0) {
        min = v;
      }
    }
    return min;
  }
}
