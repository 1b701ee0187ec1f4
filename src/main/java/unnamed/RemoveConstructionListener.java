/*
 * Calls ConstructionsDialog.removeConstruction on each click. That method detaches every selected
 * construction from the model and rebuilds the tables.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the construction 'Remove' button
 */
final class RemoveConstructionListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    RemoveConstructionListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.removeConstruction();
    }
}
