/*
 * Turns key presses into editor tool switches, and turns Delete into removing the current
 * selection from the model and then recording the editor state.
 */
package unnamed;

import java.util.HashSet;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/** Keyboard shortcuts of the 3D view, as the toolbar tooltips name them. */
final class KeyHandler extends KeyAdapter {

    private final ModelEditor editor;
    private final BuildingModel model;

    KeyHandler(ModelEditor editor, BuildingModel model) {
        this.editor = editor;
        this.model = model;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        // Space and Delete are matched on keyCode against AWT's numeric constants, while letters
        // are matched on the typed character, so only lower-case m, l and r switch tools.
        if (e.keyCode == java.awt.event.KeyEvent.VK_SPACE) {
            editor.useSelectTool();
        } else if (e.character == 'm') {
            editor.useMoveTool();
        } else if (e.character == 'l') {
            editor.useLineTool();
        } else if (e.character == 'r') {
            editor.useRectangleTool();
        } else if (e.keyCode == java.awt.event.KeyEvent.VK_DELETE) {
            // The selection is copied into a set before removal, and the state is recorded only
            // after the model has changed.
            model.remove(new HashSet<>(editor.selectedItems()));
            editor.recordState();
        }
    }
}
