package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RunnableSelectionAdapter2 extends SelectionAdapter {
	private Runnable action;

	RunnableSelectionAdapter2(Runnable action) {
		this.action = action;
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		action.run();
	}

}
