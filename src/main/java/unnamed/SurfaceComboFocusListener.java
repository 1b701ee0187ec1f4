/*
 * Commits a combo's current text through a callback when the combo loses focus, then runs every
 * refresh task registered on the surface editor.
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Combo;

final class SurfaceComboFocusListener extends FocusAdapter {
    private Consumer onChange;
    private Combo combo;
    private SurfaceEditor editor;

    SurfaceComboFocusListener(SurfaceEditor editor, Consumer onChange, Combo combo) {
        this.editor = editor;
        this.onChange = onChange;
        this.combo = combo;
    }

    public final void focusLost(FocusEvent event) {
        this.onChange.accept(this.combo.getText());
        // The refresh tasks run after the callback, so they see the updated attributes.
        this.editor.refreshTasks.forEach((Consumer<Runnable>) Runnable::run);
    }
}
