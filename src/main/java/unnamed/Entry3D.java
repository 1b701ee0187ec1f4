/*
 * Pairs a public point with a value exposed only through a getter.
 */
package unnamed;

public final class Entry3D {
    public Vector3 point;
    private Object value;

    public Object getValue() {
        return value;
    }
}
