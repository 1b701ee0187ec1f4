/*
 * Keeps a button's enabled state in step with a combo's text as it is edited, using the same test
 * as the selection-driven enabler.
 */
package unnamed;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;

final class ComboTextListener implements ModifyListener {
    private Button button;
    private Combo combo;

    ComboTextListener(Button button, Combo combo) {
        this.button = button;
        this.combo = combo;
    }

    @Override
    public final void modifyText(ModifyEvent event) {
        // Runs on every text change; blank text with no selected index (-1) disables the button.
        this.button.setEnabled(this.combo.getSelectionIndex() >= 0 || this.combo.getText().trim().length() > 0);
    }
}
