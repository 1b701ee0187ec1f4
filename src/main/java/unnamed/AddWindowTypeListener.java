/*
 * Calls ConstructionsDialog.addWindowType on each normal selection. That method appends a new
 * WindowType element and opens WindowTypeDialog on it.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the window type 'New' button
 */
final class AddWindowTypeListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    AddWindowTypeListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.addWindowType();
    }
}
