/*
 * Handles the editor's layer list: a plain selection asks the editor to refresh its buttons, and a
 * double-click opens a dialog for the gbXML Material element whose Name matches the first selected
 * entry.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class MaterialSelectionListener extends SelectionAdapter {
	private ConstructionEditor editor;

	MaterialSelectionListener(ConstructionEditor editor) {
		this.editor = editor;
	}

	/* 
	 * widgetDefaultSelected is called when an item is double-clicked
	 */
	@Override
	public final void widgetDefaultSelected(SelectionEvent event) {
		var selection = editor.layerList.getSelection();
		// An empty selection does nothing.
		if (selection.length > 0) {
			var selectedMaterialName = selection[0];
			for (var materialNode : editor.gbxmlRoot.getChildren("Material", ConstructionEditor.gbxmlNamespace)) {
				// the list shows material names, so match on the name
				if (selectedMaterialName.equals(materialNode.getChildText("Name", ConstructionEditor.gbxmlNamespace))) {
					new MaterialDialog(materialNode).open();
					// Only the first material with a matching name opens, even if names repeat.
					break;
				}
			}
		}
	}
	
	@Override
	public final void widgetSelected(SelectionEvent event) {
		editor.updateButtons();
	}

}
