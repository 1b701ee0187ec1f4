/*
 * Static helpers that walk an Iterable or Collection once and return either a new ArrayList or a
 * single value, leaving the input as it was. Conditions come in as a Mapper whose result is cast
 * to Boolean, so each condition must return a non-null Boolean or the call throws. sortBy goes
 * through sortByWith, which sorts a copy using a KeyComparator that caches each element's key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public final class CollectionUtils {

  public static <T> boolean anyMatch(Iterable<T> iterable,
                                 Mapper<? super T, ?> condition) {
    // Returns at the first match without visiting the rest; an empty iterable gives false, while
    // allMatch gives true for it.
    for (var iter = iterable.iterator(); iter.hasNext();) {
      var element = iter.next();
      if ((Boolean) condition.apply(element)) {
        return true;
      }
    }
    return false;
  }

  public static <T> boolean allMatch(Iterable<T> iterable,
                                 Mapper<? super T, ?> condition) {
    for (var iter = iterable.iterator(); iter.hasNext();) {
      var element = iter.next();
      if (!(Boolean) condition.apply(element)) {
        return false;
      }
    }
    return true;
  }

  public static <T> List<T> filter(Iterable<T> iterable,
                            Mapper<? super T, ?> condition) {
    var result = new ArrayList<T>();
    for (var iter = iterable.iterator(); iter.hasNext();) {
      var element = iter.next();
      if ((Boolean) condition.apply(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Returns the first accepted element or null, so "no match" and "a matching null element" look
   * the same to the caller.
   */
  public static <T> T find(Iterable<T> iterable,
                            Condition condition) {
    for (var iter = iterable.iterator(); iter.hasNext();) {
      var element = iter.next();
      if (condition.test(element)) {
        return (T) element;
      }
    }
    return null;
  }

  public static <T, R> List<R> flatMap(Iterable<T> iterable,
                             Mapper<? super T, ? extends Collection<? extends R>> mapper) {
    var result = new ArrayList();
    for (var iter = iterable.iterator(); iter.hasNext();) {
      var element = iter.next();
      var items = (Collection) mapper.apply(element);
      result.addAll(items);
    }
    return result;
  }

  public static <T, R> List<R> map(Iterable<T> iterable,
                         Mapper<? super T, ? extends R> mapper) {
    var result = new ArrayList();
    for (var iter = iterable.iterator(); iter.hasNext();) {
      var element = iter.next();
      result.add(mapper.apply(element));
    }
    return result;
  }

  /**
   * Each element must be a Number or the cast throws; an empty iterable sums to 0.0.
   */
  public static double sum(Iterable iterable) {
    var v = 0.0;
    for (var iter = iterable.iterator(); iter.hasNext();) {
      var number = (Number) iter.next();
      v += number.doubleValue();
    }
    return v;
  }

  /**
   * The LinkedHashSet drops later duplicates by equals and keeps first-seen order, e.g. [b, a, b]
   * becomes [b, a].
   */
  public static List distinct(Collection c) {
    return new ArrayList(new LinkedHashSet(c));
  }

  public static <T> List<T> nonNull(Iterable<T> iterable) {
    return
        filter(iterable, e -> e != null);
  }

  public static <T> List<T> concat(Collection<? extends T>... collections) {
    var result = new ArrayList();
    for (Collection c : collections) {
      result.addAll(c);
    }
    return result;
  }

  public static <T> List<T> reversed(Collection<T> arr) {
    var list = new ArrayList(arr);
    Collections.reverse(list);
    return list;
  }

  public static <T> List<T> sortBy(Collection<T> values,
                            Mapper<? super T, ?> key) {
    // Keys must be mutually Comparable; null keys sort first, and Collections.sort is stable, so
    // equal keys keep input order.
    return sortByWith(values, key, Comparator.naturalOrder());
  }

  private static List sortByWith(Collection values,
                                 Mapper key,
                                 Comparator comparator) {
    var copy = new ArrayList(values);
    Collections.sort(copy, new KeyComparator(comparator, key));
    return copy;
  }

  /**
   * The strict greater-than test keeps the earliest element among equal keys, e.g. keys 3, 1, 1
   * return the second element; an empty collection returns null.
   */
  public static <T> Object minBy(Collection<T> values,
                             Mapper<? super T, ?> key) {
    Comparable minKey = null;
    Object min = null;
    for (var value : values) {
      var compareKey = (Comparable) key.apply(value);
      if (minKey == null || minKey.compareTo(compareKey) > 0) {
        min = value;
        minKey = compareKey;
      }
    }
    return min;
  }

  /**
   * Keeps the first element for each distinct key, in input order; e.g. [ab, cd, e] keyed by
   * length gives [ab, e].
   */
  public static <T> List<T> distinctBy(Collection<T> values,
                                Mapper<? super T, ?> key) {
    var seen = new HashSet();
    var result = new ArrayList();
    var iter = values.iterator();
    while (iter.hasNext()) {
      var next = iter.next();
      var item = key.apply(next);
      if (!seen.contains(item)) {
        seen.add(item);
        result.add(next);
      }
    }
    return result;
  }

  /**
   * Returns null when empty; the strict test keeps the first of equal minima, as max does for
   * maxima.
   */
  public static Comparable min(Iterable values) {
    Comparable min = null;
    for (var v : (Iterable<Comparable>) values) {
      if (min == null || v.compareTo(min) < 0) {
        min = v;
      }
    }
    return min;
  }

  public static Comparable max(Iterable values) {
    Comparable max = null;
    for (var v : (Iterable<Comparable>) values) {
      if (max == null || v.compareTo(max) > 0) {
        max = v;
      }
    }
    return max;
  }
}
