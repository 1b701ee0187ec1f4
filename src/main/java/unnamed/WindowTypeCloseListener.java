/*
 * Closes a WindowTypeDialog by disposing its shell when the widget this listener is attached to is
 * selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class WindowTypeCloseListener extends SelectionAdapter {
    private WindowTypeDialog dialog;

    WindowTypeCloseListener(WindowTypeDialog windowTypeDialog) {
        dialog = windowTypeDialog;
    }

    public final void widgetSelected(SelectionEvent event) {
        dialog.shell.dispose();
    }
}
