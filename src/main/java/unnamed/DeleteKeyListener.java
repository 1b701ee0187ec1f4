package unnamed;

import java.util.HashSet;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

final class DeleteKeyListener extends KeyAdapter {
    private ObjectTreePanel model;

    DeleteKeyListener(ObjectTreePanel treePanel) {
        this.model = treePanel;
    }

    public final void keyPressed(KeyEvent event) {
        if (event.keyCode == SWT.DEL) {
            this.model.units.remove(new HashSet(this.model.getSelectedObjects()));
            this.model.menuActions.forEach((Consumer<Runnable>) Runnable::run);
        }

    }
}
