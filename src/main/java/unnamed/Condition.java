package unnamed;

public interface Condition<T, R> {
  R apply(T t);
}
