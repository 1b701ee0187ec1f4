/*
 * Forwards a selection change in the Surfaces tree to every panel selection listener. It flattens
 * the ids that each selected item's ItemRefs.allIds returns, and passes each listener a separate
 * HashSet.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeItem;

final class SurfaceSelectionListener extends SelectionAdapter {
	private GbxmlTabPanel tabs;

	SurfaceSelectionListener(GbxmlTabPanel tabs) {
		super();
		this.tabs = tabs;
	}

	public final void widgetSelected(SelectionEvent e) {
		List selection = CollectionUtil.flatMap(Arrays.asList(tabs.surfaces.tree.getSelection()), new Function() {
			public Object apply(Object param) {
				ItemRefs refs = (ItemRefs)TreeTableView.dataOf(( TreeItem)param);
				return refs.allIds();
			}

		});
		tabs.selectionListeners.forEach(new Consumer() {
			public void accept(Object arg) {
				Consumer listener = (Consumer) arg;
				// Each listener gets its own copy, so it may change the set freely.
				listener.accept(new HashSet(selection));
			}

		});
	}
}
