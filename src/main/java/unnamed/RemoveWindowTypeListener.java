/*
 * Calls ConstructionsDialog.removeWindowType on each click. That method detaches every selected
 * window type from the model and rebuilds the tables.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the window type 'Remove' button
 */
final class RemoveWindowTypeListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    RemoveWindowTypeListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.removeWindowType();
    }
}
