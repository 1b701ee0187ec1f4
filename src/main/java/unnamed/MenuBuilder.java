/*
 * Builds a shell's menu bar fluently. Each addMenu opens a new drop-down that later addItem and
 * addSeparator calls fill. Each addItem becomes the target of setAccelerator, setEnabled and
 * setVisible. Calls must follow that order or an IllegalStateException is thrown.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public final class MenuBuilder {
	private final Shell shell;
	private final Menu menuBar;
	private MenuItem topMenuItem;
	private MenuItem menuItem;

	/**
	 * An existing menu bar is reused but emptied, so building again replaces the whole menu
	 * instead of appending to it.
	 */
	public MenuBuilder(Shell shell) {
		this.shell = shell;
		if (shell.getMenuBar() == null) {
			menuBar = new Menu(shell, SWT.BAR);
			shell.setMenuBar(menuBar);
		} else {
			menuBar = shell.getMenuBar();
			MenuItem[] items = menuBar.getItems();
			int length = items.length;
			for (int i = 0; i < length; i++) {
				items[i].dispose();
			}
		}
	}

	public final MenuBuilder addMenu(String text) {
		topMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		topMenuItem.setText(text);
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		topMenuItem.setMenu(menu);
		return this;
	}

	/**
	 * Adds a push item to the most recently added menu, wrapping the runnable in a selection
	 * adapter, and remembers the item for the setters that follow.
	 */
	public final MenuBuilder addItem(String text, Runnable runnable) {
		if (topMenuItem == null) {
			throw new IllegalStateException("No menu added");
		}
		menuItem = new MenuItem(topMenuItem.getMenu(), SWT.PUSH);
		menuItem.setText(text);
		menuItem.addSelectionListener(new RunnableSelectionAdapter(runnable));
		return this;
	}

	public final MenuBuilder addSeparator() {
		if (topMenuItem == null) {
			throw new IllegalStateException("No menu added");
		}
		new MenuItem(topMenuItem.getMenu(), SWT.SEPARATOR);
		return this;
	}

	public final MenuBuilder setAccelerator(int accelerator) {
		if (menuItem == null) {
			throw new IllegalStateException("No menu item added");
		}
		menuItem.setAccelerator(accelerator);
		return this;
	}

	public final MenuBuilder setEnabled(boolean enabled) {
		if (menuItem == null) {
			throw new IllegalStateException("No menu item added");
		}
		menuItem.setEnabled(enabled);
		return this;
	}

	/**
	 * Hides the current item by disposing it; passing true leaves it as it is.
	 */
	public final MenuBuilder setVisible(boolean visible) {
		if (menuItem == null) {
			throw new IllegalStateException("No menu item added");
		}
		if (!visible) {
			menuItem.dispose();
		}
		return this;
	}
}
