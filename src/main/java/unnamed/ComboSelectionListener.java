/*
 * Writes a combo box's text back through a setter each time the user selects an item, then runs
 * the owning panel's edit listeners, unless the combo shows "[MULTIPLE]".
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

final class ComboSelectionListener extends SelectionAdapter {
   private Combo combo;
   private Consumer setter;
   private PropertyPanel owner;

   ComboSelectionListener(PropertyPanel panel, Combo combo, Consumer consumer) {
      super();
      owner = panel;
      this.combo = combo;
      setter = consumer;
   }

   public final void widgetSelected(SelectionEvent event) {
      // A "[MULTIPLE]" text means the objects differ, so nothing is written and no listener runs.
      if (!combo.getText().equals("[MULTIPLE]")) {
         setter.accept(combo.getText());
         owner.editListeners.forEach((Consumer<Runnable>)Runnable::run);
      }
   }
}
