/*
 * Holds two values of the same type T in final fields.
 */
package unnamed;

public final class Pair<T> {
    public final T first;
    public final T second;

    public Pair(T first, T second) {
        this.first = first;
        this.second = second;
    }
}
