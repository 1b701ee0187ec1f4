/*
 * Builds matching keys for an SWT tree item and for a tree node. Each key is a two-element list of
 * the first-column text and the node data, so equal pairs give equal lists.
 */
package unnamed;

import java.util.ArrayList;

import org.eclipse.swt.widgets.TreeItem;

final class CompositeKeyFunction implements TreeKeyFunction {
	public final Object keyOf(TreeItem item) {
		ArrayList key = new ArrayList();
		key.add(item.getText());
		key.add(((TreeNode) item.getData()).data);
		return key;
	}

	public final Object keyOf(TreeNode node) {
		ArrayList key = new ArrayList();
		key.add(node.texts[0]);
		key.add(node.data);
		return key;
	}
}
