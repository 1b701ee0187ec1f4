/*
 * Button listener that, on selection, asks its ConstructionEditor to add the material chosen in
 * the combo as a new layer.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AddMaterialLayerListener extends SelectionAdapter {
	private ConstructionEditor editor;

	AddMaterialLayerListener(ConstructionEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void widgetSelected(SelectionEvent event) {
		editor.addMaterial();
	}

}
