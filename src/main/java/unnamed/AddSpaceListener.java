/*
 * Adds an entry to the shared list when the listener's control is selected, taking the combo's
 * chosen item or else its trimmed typed text. It hands that entry to
 * SurfaceEditor.addAdjacentSpace and then runs the editor's refreshTasks.
 */
package unnamed;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

final class AddSpaceListener extends SelectionAdapter {
    private Combo combo;
    private List list;
    private SurfaceEditor editor;

    AddSpaceListener(SurfaceEditor editor, Combo combo, List list) {
        this.editor = editor;
        this.combo = combo;
        this.list = list;
    }

    public final void widgetSelected(SelectionEvent event) {
        int selectionIndex = this.combo.getSelectionIndex();
        String text = this.combo.getText().trim();
        // A chosen item wins over typed text and is passed untrimmed. Typed text counts only when
        // nothing is chosen.
        if (selectionIndex >= 0) {
            String item = this.combo.getItem(selectionIndex);
            SurfaceEditor.addAdjacentSpace(this.list, item);
            this.editor.refreshTasks.forEach((Consumer<Runnable>) Runnable::run);
        } else if (text.length() > 0) {
            SurfaceEditor.addAdjacentSpace(this.list, text);
            this.editor.refreshTasks.forEach((Consumer<Runnable>) Runnable::run);
        }

    }
}
