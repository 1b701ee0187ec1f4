/*
 * Abstract base pairing a public selection flag with an untyped list.
 */
package unnamed;

import java.util.List;

public abstract class SelectableEntry {
    public boolean selected;
    public List members;

    /**
     * Returns the public field directly, so outside writes show here.
     */
    public boolean isSelected() {
        return this.selected;
    }
}
