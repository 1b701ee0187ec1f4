/*
 * Wraps an SWT Tree and updates it in place from a list of TreeNode values. Existing items are
 * matched to nodes by the key function. Matched items keep their identity and only get new texts
 * and data, new nodes get new items, and unmatched items are disposed, level by level down the
 * tree. allItems is rebuilt on each setItems and ends up holding every item that was kept or
 * created.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class TreeTableView {
	public final Tree tree;
	private final TreeKeyFunction keyFunction;
	/**
	 * Every kept or created item, with parents before their children; cleared at the start of each
	 * setItems.
	 */
	List allItems;

	public TreeTableView(Composite composite, int style, TreeKeyFunction keyFunction) {
		allItems = new ArrayList();
		tree = new Tree(composite, style);
		this.keyFunction = keyFunction;
	}

	public final void setItems(List items) {
		// Redraw is off during the sync so the tree repaints once at the end.
		tree.setRedraw(false);
		allItems.clear();
		syncItems(tree, items);
		tree.setRedraw(true);
	}

	// Reuses existing items with matching keys, creates missing ones and disposes the rest
	private void syncItems(Tree tree, List nodes) {
		Map map = new LinkedHashMap();
		TreeItem[] items;
		int length = (items = tree.getItems()).length;
		for (int i = 0; i < length; i++) {
			TreeItem item = items[i];
			map.put(keyFunction.keyOf(item), item);
		}
		Iterator iterator = nodes.iterator();
		while (iterator.hasNext()) {
			TreeNode node = (TreeNode) iterator.next();
			TreeItem treeItem;
			// Keys are compared with equals, so with CompositeKeyFunction a node matches an item
			// that has the same first text and equal data. A second node with the same key finds
			// its slot already removed and gets a new item.
			if ((treeItem = (TreeItem) map.get(keyFunction.keyOf(node))) == null) {
				TreeItem newItem;
				(newItem = new TreeItem(tree, SWT.NONE)).setText(node.texts);
				newItem.setData(node);
				syncChildren(newItem, node.children);
			} else {
				treeItem.setText(node.texts);
				treeItem.setData(node);
				syncChildren(treeItem, node.children);
				// Removing the match leaves only unmatched items in the map for disposal.
				map.remove(keyFunction.keyOf(node));
			}
		}
    map.values().forEach((Consumer<TreeItem>) item -> item.dispose());
	}

	private void syncChildren(TreeItem item, List nodes) {
		Map map = new LinkedHashMap();
		// The item is registered before its children, which keeps allItems in parent-first order.
		allItems.add(item);
		TreeItem[] items;
		int length = (items = item.getItems()).length;
		for (int i = 0; i < length; i++) {
			TreeItem child = items[i];
			map.put(keyFunction.keyOf(child), child);
		}
		Iterator iterator = nodes.iterator();
		while (iterator.hasNext()) {
			TreeNode node = (TreeNode) iterator.next();
			TreeItem treeItem;
			if ((treeItem = (TreeItem) map.get(keyFunction.keyOf(node))) != null) {
				treeItem.setText(node.texts);
				treeItem.setData(node);
				syncChildren(treeItem, node.children);
				map.remove(keyFunction.keyOf(node));
			} else {
				TreeItem newItem;
				(newItem = new TreeItem(item, SWT.NONE)).setText(node.texts);
				newItem.setData(node);
				syncChildren(newItem, node.children);
			}
		}
    map.values().forEach((Consumer<TreeItem>) child -> child.dispose());
	}

	/**
	 * Returns the payload of the node stored on item; the item's data must be a TreeNode.
	 */
	public static Object dataOf(TreeItem item) {
		return ((TreeNode) item.getData()).data;
	}

	public final void showHeader() {
		tree.setHeaderVisible(true);
	}

	public final void setLayoutData(Object layoutData) {
		tree.setLayoutData(layoutData);
	}

	public final void addSelectionListener(SelectionListener selectionListener) {
		tree.addSelectionListener(selectionListener);
	}

	public final void addMenuDetectListener(MenuDetectListener menuDetectListener) {
		tree.addMenuDetectListener(menuDetectListener);
	}

	public final void setMenu(Menu menu) {
		tree.setMenu(menu);
	}

	public final void setSelection(TreeItem[] selection) {
		tree.setSelection(selection);
	}
}
