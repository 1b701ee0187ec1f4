/*
 * Ends the whole process with status zero when a shell it listens to is closed.
 */
package unnamed;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

final class ExitOnCloseAdapter extends ShellAdapter {
	@Override
	public final void shellClosed(ShellEvent event) {
		System.exit(0);
	}
}
