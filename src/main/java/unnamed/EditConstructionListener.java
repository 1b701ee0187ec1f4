/*
 * Calls ConstructionsDialog.editConstruction on each click. That method opens the construction
 * editor only when exactly one construction row is selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the 'Edit Construction' button
 */
final class EditConstructionListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    EditConstructionListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.editConstruction();
    }
}
