/*
 * Forwards each normal selection of the construction 'Add from Library' button to
 * ConstructionsDialog.addConstructionFromLibrary on the dialog passed to the constructor.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the construction 'Add from Library' button
 */
final class AddConstructionFromLibraryListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    AddConstructionFromLibraryListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.addConstructionFromLibrary();
    }
}
