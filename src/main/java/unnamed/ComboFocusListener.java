/*
 * Writes a combo box's text back through a setter when the combo loses focus, then runs the owning
 * property panel's edit listeners, unless the combo shows "[MULTIPLE]".
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Combo;

final class ComboFocusListener extends FocusAdapter {
   private Combo combo;
   private Consumer setter;
   private PropertyPanel owner;

   ComboFocusListener(PropertyPanel panel, Combo combo, Consumer consumer) {
      super();
      owner = panel;
      this.combo = combo;
      setter = consumer;
   }

   /**
    * Runs on every focus loss, even when the text has not changed.
    */
   public final void focusLost(FocusEvent event) {
      if (!combo.getText().equals("[MULTIPLE]")) {
         setter.accept(combo.getText());
         owner.editListeners.forEach((Consumer<Runnable>)Runnable::run);
      }
   }
}
