/*
 * Calls ConstructionsDialog.editMaterial on each click. That method opens MaterialDialog only when
 * exactly one material row is selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the 'Edit Material' button
 */
final class EditMaterialListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    EditMaterialListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.editMaterial();
    }
}
