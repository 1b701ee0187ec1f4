package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AddMaterialListener extends SelectionAdapter {
	private ConstructionEditor editor;

	AddMaterialListener(ConstructionEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void widgetSelected(SelectionEvent event) {
		editor.addMaterial();
	}

}
