/*
 * Boolean test on an untyped object, as used by CollectionUtils.find.
 */
package unnamed;

public interface Condition {
  boolean test(Object object);
}
