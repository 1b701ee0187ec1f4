/*
 * Holds the ConstructionsDialog it was built with and calls that dialog's removeMaterial on each
 * selection event; the event itself is not read.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the material 'Remove' button
 */
final class RemoveMaterialListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    RemoveMaterialListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.removeMaterial();
    }
}
