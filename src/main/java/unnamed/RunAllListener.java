/*
 * Forwards each tree selection change to every runnable in the tree panel's selectionListeners.
 */
package unnamed;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RunAllListener extends SelectionAdapter {
   private ObjectTreePanel panel;

   RunAllListener(ObjectTreePanel treePanel) {
      super();
      panel = treePanel;
   }

   public final void widgetSelected(SelectionEvent event) {
      // Iterates over a copy, so a listener may add or remove listeners while they run.
      new ArrayList<Runnable>(panel.selectionListeners).forEach(Runnable::run);
   }
}
