package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ActionSelectionListener extends SelectionAdapter {
	private MainWindow owner;

	ActionSelectionListener(MainWindow owner) {
		super();
		this.owner = owner;
	}

	public final void widgetSelected(SelectionEvent event) {
	  owner.refresh();
	}
}
