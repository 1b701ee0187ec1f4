/*
 * Maps either a TreeItem or a TreeNode to a key object, and keeps two shared implementations as
 * interface constants.
 */
package unnamed;

import org.eclipse.swt.widgets.TreeItem;

public interface TreeKeyFunction {
	LabelKeyFunction labelKey = new LabelKeyFunction();
	CompositeKeyFunction compositeKey = new CompositeKeyFunction();

	Object keyOf(TreeItem item);

	Object keyOf(TreeNode node);
}
