/*
 * Reacts only to default selection, a double-click or Enter on a row, by calling editMaterial,
 * which acts when exactly one material is selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for double-clicking the material table
 */
final class MaterialActivateListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    MaterialActivateListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetDefaultSelected(SelectionEvent event) {
        editor.editMaterial();
    }
}
