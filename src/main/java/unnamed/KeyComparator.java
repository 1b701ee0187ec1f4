/*
 * Compares objects by a derived key, computing each object's key once and caching it in a HashMap
 * keyed by the object, so equal objects share one key. Null keys order before non-null ones, two
 * null keys tie, and all other keys go to the wrapped comparator.
 */
package unnamed;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

final class KeyComparator implements Comparator {
  private Map cache;
  private Comparator comparator;
  private Mapper keyFunction;

  KeyComparator(Comparator comparator, Mapper keyFunction) {
    this.comparator = comparator;
    this.keyFunction = keyFunction;
    this.cache = new HashMap();
  }

  public final int compare(Object a, Object b) {
    var keyA = extractKey(a);
    var keyB = extractKey(b);
    if (keyA == null && keyB == null) {
      return 0;
    } else if (keyA == null) {
      return -1;
    } else if (keyB == null) {
      return 1;
    }
    return this.comparator.compare(keyA, keyB);
  }

  private Object extractKey(Object object) {
    if (this.cache.containsKey(object)) {
      return this.cache.get(object);
    } else {
      var key = this.keyFunction.apply(object);
      this.cache.put(object, key);
      return key;
    }
  }
}
