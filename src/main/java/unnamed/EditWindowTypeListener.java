/*
 * Calls ConstructionsDialog.editWindowType on each click. That method opens WindowTypeDialog only
 * when exactly one window type row is selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the 'Edit WindowType' button
 */
final class EditWindowTypeListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    EditWindowTypeListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.editWindowType();
    }
}
