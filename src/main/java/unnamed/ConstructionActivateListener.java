/*
 * Reacts only to default selection, a double-click or Enter on a row, by calling editConstruction,
 * which acts only when exactly one row is selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for double-clicking the construction table
 */
final class ConstructionActivateListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    ConstructionActivateListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetDefaultSelected(SelectionEvent event) {
        editor.editConstruction();
    }
}
