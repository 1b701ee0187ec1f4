package unnamed;

import java.util.ArrayList;

import org.eclipse.swt.widgets.TreeItem;

final class CompositeKeyFunction implements TreeKeyFunction {
	public final Object keyOf(TreeItem item) {
		ArrayList arrayList = new ArrayList();
		arrayList.add(item.getText());
		arrayList.add(((TreeNode) item.getData()).data);
		return arrayList;
	}

	public final Object keyOf(TreeNode node) {
		ArrayList arrayList = new ArrayList();
		arrayList.add(node.texts[0]);
		arrayList.add(node.data);
		return arrayList;
	}
}
