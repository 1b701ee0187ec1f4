package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for clicking the window type 'New' button
 */
final class AddWindowTypeListener extends SelectionAdapter {
    private ConstructionEditor2 editor;

    AddWindowTypeListener(ConstructionEditor2 editor) {
        super();
        this.editor = editor;
    }

    public final void widgetSelected(SelectionEvent event) {
        editor.addWindowType();
    }
}
