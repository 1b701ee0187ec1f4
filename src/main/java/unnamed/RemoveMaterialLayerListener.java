/*
 * Button listener that, on selection, asks its ConstructionEditor to remove the selected row's
 * layer reference from the construction.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RemoveMaterialLayerListener extends SelectionAdapter {
	private ConstructionEditor editor;

	RemoveMaterialLayerListener(ConstructionEditor editor) {
		this.editor = editor;
	}

	public final void widgetSelected(SelectionEvent event) {
		editor.removeMaterial();
	}
	
}
