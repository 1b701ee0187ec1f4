/*
 * Enables a button whenever its combo has a selected item or non-blank typed text, re-checked on
 * each selection event.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;

final class ComboButtonEnabler extends SelectionAdapter {
    private Button button;
    private Combo combo;

    ComboButtonEnabler(Button button, Combo combo) {
        this.button = button;
        this.combo = combo;
    }

    public final void widgetSelected(SelectionEvent event) {
        // Whitespace-only text counts as empty, so typing only spaces leaves the button disabled.
        this.button.setEnabled(this.combo.getSelectionIndex() >= 0 || this.combo.getText().trim().length() > 0);
    }
}
