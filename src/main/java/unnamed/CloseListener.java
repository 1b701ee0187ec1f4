/*
 * Closes the construction editor window whenever the attached control is selected.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CloseListener extends SelectionAdapter {
	private ConstructionEditor editor;

	CloseListener(ConstructionEditor editor) {
		this.editor = editor;
	}

	public final void widgetSelected(SelectionEvent event) {
		// Disposing the shell also disposes every child widget it contains.
		editor.shell.dispose();
	}
	
}
