/*
 * Names one undo step and holds its saved bytes, keeping the array as given rather than copying
 * it.
 */
package unnamed;

public final class UndoState {
    public final String name;
    public final byte[] bytes;

    public UndoState(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }
}
