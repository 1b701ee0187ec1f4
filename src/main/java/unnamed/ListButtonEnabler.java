/*
 * Keeps a button enabled only while the given list widget has at least one selected row.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.List;

final class ListButtonEnabler extends SelectionAdapter {
    private Button button;
    private List list;

    ListButtonEnabler(Button button, List list) {
        this.button = button;
        this.list = list;
    }

    public final void widgetSelected(SelectionEvent event) {
        // Zero selected rows disables the button, so an action tied to it never sees an empty
        // selection.
        this.button.setEnabled(this.list.getSelectionCount() > 0);
    }
}
