/*
 * Writes a text field's content back through a setter when the user presses Enter, which fires
 * default selection on a single-line Text, then runs the owning panel's edit listeners.
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

final class TextSelectionListener extends SelectionAdapter {
   private Text text;
   private Consumer setter;
   private PropertyPanel owner;

   TextSelectionListener(PropertyPanel panel, Text text, Consumer consumer) {
      super();
      owner = panel;
      this.text = text;
      setter = consumer;
   }

   public final void widgetDefaultSelected(SelectionEvent event) {
      // A "[MULTIPLE]" text means the objects differ, so nothing is written and no listener runs.
      if (!text.getText().equals("[MULTIPLE]")) {
         setter.accept(text.getText());
         owner.editListeners.forEach((Consumer<Runnable>)Runnable::run);
      }
   }
}
