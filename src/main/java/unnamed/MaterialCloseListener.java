/*
 * Handles the Close button of a material dialog by disposing its shell, which also fires dispose
 * listeners registered on that shell.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class MaterialCloseListener extends SelectionAdapter {
    private MaterialDialog dialog;

    MaterialCloseListener(MaterialDialog materialDialog) {
        dialog = materialDialog;
    }

    public final void widgetSelected(SelectionEvent event) {
        dialog.shell.dispose();
    }
}
