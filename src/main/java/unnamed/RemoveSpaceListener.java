/*
 * Removes the strings selected in an SWT list widget from a backing java.util.List through
 * SurfaceEditor.removeAdjacentSpaces, then runs every refresh task of the editor.
 */
package unnamed;

import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.List;

final class RemoveSpaceListener extends SelectionAdapter {
    private List list;
    private java.util.List items;
    private SurfaceEditor editor;

    RemoveSpaceListener(SurfaceEditor editor, List list, java.util.List items) {
        this.editor = editor;
        this.list = list;
        this.items = items;
    }

    public final void widgetSelected(SelectionEvent event) {
        // The indices are mapped to their item strings, so the strings are what gets removed, not
        // the positions. With no selection an empty list is passed and the refresh still runs.
        java.util.List selectedSpaceIds = Arrays.stream(this.list.getSelectionIndices()).mapToObj(this.list::getItem).toList();
        SurfaceEditor.removeAdjacentSpaces(this.items, selectedSpaceIds);
        this.editor.refreshTasks.forEach((Consumer<Runnable>) Runnable::run);
    }
}
