/*
 * Holds a detached tree node with its texts array, an attached data object, and an ordered list of
 * children appended by addChild.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TreeNode {
	final List children;
	String[] texts;
	Object data;

	public TreeNode() {
		children = new ArrayList();
	}

	public final void addChild(TreeNode child) {
		children.add(child);
	}
}
