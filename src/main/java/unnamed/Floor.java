/*
 * A Group subclass that passes "Group" to its parent; duplicate copies into a new Floor.
 */
package unnamed;

public final class Floor extends Group {
    public Floor() {
        super("Group");
    }

    @Override
    public Component duplicate() {
        return copyTo(new Floor());
    }
}
