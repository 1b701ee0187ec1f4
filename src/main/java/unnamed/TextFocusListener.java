/*
 * Writes a text field's content back through a setter when the field loses focus, then runs the
 * owning property panel's edit listeners, unless it shows "[MULTIPLE]".
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Text;

final class TextFocusListener extends FocusAdapter {
   private Text text;
   private Consumer setter;
   private PropertyPanel owner;

   TextFocusListener(PropertyPanel panel, Text text, Consumer consumer) {
      super();
      owner = panel;
      this.text = text;
      setter = consumer;
   }

   /**
    * Runs on every focus loss, even when the text has not changed.
    */
   public final void focusLost(FocusEvent event) {
      if (!text.getText().equals("[MULTIPLE]")) {
         setter.accept(text.getText());
         owner.editListeners.forEach((Consumer<Runnable>)Runnable::run);
      }
   }
}
