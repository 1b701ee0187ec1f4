/*
 * Calls ConstructionsDialog.addMaterialFromLibrary on each normal selection. That method parses
 * the bundled library and opens the material library dialog over it.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the material 'Add from Library' button
 */
final class AddMaterialFromLibraryListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    AddMaterialFromLibraryListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.addMaterialFromLibrary();
    }
}
