/*
 * Forwards selection of the attached control to the editor's moveDown operation, leaving all state
 * and logic with the editor.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class MoveDownListener extends SelectionAdapter {
	private ConstructionEditor editor;

	MoveDownListener(ConstructionEditor editor) {
		this.editor = editor;
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		editor.moveDown();
	}

}
