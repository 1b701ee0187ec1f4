package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the 'Edit Construction' button
 */
final class EditConstructionListener extends SelectionAdapter {
    private ConstructionEditor2 editor;

    EditConstructionListener(ConstructionEditor2 editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.editConstruction();
    }
}
