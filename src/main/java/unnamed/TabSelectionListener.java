/*
 * Asks the owner window to refresh on every tab selection event; nothing in the event itself is
 * read.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class TabSelectionListener extends SelectionAdapter {
	private MainWindow owner;

	TabSelectionListener(MainWindow owner) {
		super();
		this.owner = owner;
	}

	public final void widgetSelected(SelectionEvent event) {
	  owner.refresh();
	}
}
