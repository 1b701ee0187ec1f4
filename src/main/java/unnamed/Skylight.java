/*
 * A Group subclass that passes "Solid" to its parent; duplicate copies into a new Skylight.
 */
package unnamed;

public final class Skylight extends Group {
    public Skylight() {
        super("Solid");
    }

    @Override
    public Component duplicate() {
        return copyTo(new Skylight());
    }
}
