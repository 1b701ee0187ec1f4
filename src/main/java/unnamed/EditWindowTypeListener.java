package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the 'Edit WindowType' button
 */
final class EditWindowTypeListener extends SelectionAdapter {
    private ConstructionEditor2 editor;

    EditWindowTypeListener(ConstructionEditor2 editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.editWindowType();
    }
}
