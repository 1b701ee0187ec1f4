/*
 * Forwards selection of the attached control to the editor's moveUp operation, leaving all state
 * and logic with the editor.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class MoveUpListener extends SelectionAdapter {
	private ConstructionEditor editor;

	MoveUpListener(ConstructionEditor editor) {
		this.editor = editor;
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		editor.moveUp();
	}
	
}
