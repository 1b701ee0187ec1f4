/*
 * Holds the ConstructionsDialog it was built with and calls that dialog's addMaterial on each
 * selection event; the event itself is not read.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the material 'New' button
 */
final class AddMaterialListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    AddMaterialListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.addMaterial();
    }
}
