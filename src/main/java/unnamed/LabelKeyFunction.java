/*
 * Keys tree items and tree nodes by their label: the item's text, or the node's first text.
 */
package unnamed;

import org.eclipse.swt.widgets.TreeItem;

final class LabelKeyFunction implements TreeKeyFunction {
	public final Object keyOf(TreeItem item) {
		return item.getText();
	}

	public final Object keyOf(TreeNode node) {
		return node.texts[0];
	}
}
