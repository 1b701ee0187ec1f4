/*
 * Reacts only to default selection, a double-click or Enter on a row, by calling editWindowType,
 * which acts when exactly one window type is selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionAdapter for double-clicking the window type table
 */
final class WindowTypeActivateListener extends SelectionAdapter {
    private ConstructionsDialog editor;

    WindowTypeActivateListener(ConstructionsDialog editor) {
        super();
        this.editor = editor;
    }

    public final void widgetDefaultSelected(SelectionEvent event) {
        editor.editWindowType();
    }
}
