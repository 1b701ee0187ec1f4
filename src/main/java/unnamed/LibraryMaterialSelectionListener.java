/*
 * Wires the material library table to its dialog: selecting a row enables the held button, and a
 * default selection (double-click or Enter in SWT) adds the selected material through the dialog.
 */
package unnamed;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * SelectionListener for the material library table
 */
final class LibraryMaterialSelectionListener implements SelectionListener {
    private Button button;
    private MaterialLibraryDialog dialog;

    LibraryMaterialSelectionListener(MaterialLibraryDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    public final void widgetDefaultSelected(SelectionEvent event) {
        dialog.addSelectedMaterial();
    }

    /**
     * This listener only enables the button and never disables it again.
     */
    public final void widgetSelected(SelectionEvent event) {
        button.setEnabled(true);
    }
}
