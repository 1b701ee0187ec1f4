/*
 * Commits a combo's text through a callback whenever an item is selected, then runs the surface
 * editor's refresh tasks. It is paired with the focus listener, so both picking an item and
 * leaving the field apply the value.
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

final class SurfaceComboSelectionListener extends SelectionAdapter {
    private Consumer onChange;
    private Combo combo;
    private SurfaceEditor editor;

    SurfaceComboSelectionListener(SurfaceEditor editor, Consumer onChange, Combo combo) {
        this.editor = editor;
        this.onChange = onChange;
        this.combo = combo;
    }

    public final void widgetSelected(SelectionEvent event) {
        this.onChange.accept(this.combo.getText());
        this.editor.refreshTasks.forEach((Consumer<Runnable>) Runnable::run);
    }
}
