/*
 * Adapts a Runnable to a selection listener, running it once on each selection event and ignoring
 * the event's contents.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RunnableSelectionAdapter extends SelectionAdapter {
	private Runnable action;

	RunnableSelectionAdapter(Runnable runnable) {
		super();
		action = runnable;
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		action.run();
	}
}
