package unnamed;

public interface Condition2 {
  boolean test(Object object);
}
