/*
 * Drives a library list: a single selection enables the add button, while a double-click or Enter
 * imports the selected entry right away.
 */
package unnamed;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

final class LibrarySelectionListener implements SelectionListener {

	private Button addButton;
	private ConstructionLibrary library;

	LibrarySelectionListener(ConstructionLibrary library, Button addButton) {
		this.library = library;
		this.addButton = addButton;
	}

	@Override
	public final void widgetDefaultSelected(SelectionEvent event) {
		library.importSelected();
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		// Nothing in this listener disables the button again.
		addButton.setEnabled(true);
	}

}
