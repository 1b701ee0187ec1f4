/*
 * Deletes the tree panel's selected objects from its model when the Delete key is pressed, then
 * runs the panel's edit listeners.
 */
package unnamed;

import java.util.HashSet;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

final class DeleteKeyListener extends KeyAdapter {
    private ObjectTreePanel panel;

    DeleteKeyListener(ObjectTreePanel treePanel) {
        this.panel = treePanel;
    }

    public final void keyPressed(KeyEvent event) {
        if (event.keyCode == SWT.DEL) {
            // The model gets a new set built from the selection, not the selection object itself.
            this.panel.model.remove(new HashSet(this.panel.getSelectedObjects()));
            this.panel.editListeners.forEach((Consumer<Runnable>) Runnable::run);
        }

    }
}
