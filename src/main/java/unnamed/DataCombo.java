/*
 * Wraps a read-only combo with a parallel list of data objects, so callers pick an item by its
 * label and read back the object added with it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public final class DataCombo {
    final Combo combo;
    /**
     * Entry i belongs to combo item i; this holds only while items are added through addItem,
     * which appends to both together.
     */
    private final List data = new ArrayList<>();

    public DataCombo(Composite parent) {
        this.combo = new Combo(parent, SWT.READ_ONLY);
    }

    public final void setLayoutData(Object layoutData) {
        this.combo.setLayoutData(layoutData);
    }

    public final void addItem(String text, Object data) {
        this.combo.add(text);
        this.data.add(data);
    }

    public final void setText(String text) {
        this.combo.setText(text);
    }

    public final Object getSelectedData() {
        int selectionIndex = this.combo.getSelectionIndex();
        if (selectionIndex >= 0) {
            return this.data.get(selectionIndex);
        } else {
            return null;
        }
    }
}
