/*
 * Immutable pairing of a picked Hit with a normal vector, both set once by the constructor.
 */
package unnamed;

public final class PickResult {
    public final Hit hit;
    public final Vector3 normal;

    public PickResult(Hit hit, Vector3 normal) {
        this.hit = hit;
        this.normal = normal;
    }
}
