/*
 * Calls ConstructionsDialog.addConstruction on each normal selection. That method appends a fresh
 * Construction element, opens its editor and selects the new row.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the construction 'New' button
 */
final class AddConstructionListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    AddConstructionListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.addConstruction();
    }
}
