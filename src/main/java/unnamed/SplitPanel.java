/*
 * Pairs an optional object tree with a property panel and keeps the property panel showing the
 * current selection. With a tree, both sit in a vertical sash, and each tree selection change or
 * call to setSelection routes the tree's selected objects through updateFromSelection. Without
 * one, the property panel fills the parent and setSelection filters the given set itself.
 * Tree-only operations do nothing when the tree is absent.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public final class SplitPanel {
    public final ObjectTreePanel treePanel;
    public final PropertyPanel propertyPanel;
    public BuildingModel model;

    public SplitPanel(Composite parent, boolean withTree) {
        if (withTree) {
            SashForm sash = new SashForm(parent, SWT.VERTICAL);
            this.treePanel = new ObjectTreePanel(sash);
            this.treePanel.addSelectionListener(() -> this.updateFromSelection(this.treePanel.getSelectedObjects()));
            this.propertyPanel = new PropertyPanel(sash);
        } else {
            // A null tree marks the tree-less mode that setEnabled, setSelection and refresh check
            // for.
            this.treePanel = null;
            this.propertyPanel = new PropertyPanel(parent);
        }

    }

    public final void setEnabled(boolean enabled) {
        if (this.treePanel != null) {
            this.treePanel.setTreeEnabled(enabled);
        }

    }

    private void updateFromSelection(Set selection) {
        List openings = CollectionUtils.filter(selection, element -> {
            return element instanceof Opening;
        });
        List blocks = CollectionUtils.filter(selection, element -> {
            return element instanceof BuildingBlock ||
                    element instanceof Mesh ||
                    element instanceof Prism ||
                    element instanceof Polygon3D ||
                    element instanceof Line ||
                    element instanceof Group ||
                    element instanceof Skylight;
        });
        // Openings win over other shapes: a selection holding one Opening and one Mesh shows only
        // the Opening; with neither kind the fields are cleared.
        if (!openings.isEmpty()) {
            this.propertyPanel.showObjects(openings);
        } else if (!blocks.isEmpty()) {
            this.propertyPanel.showObjects(blocks);
        } else {
            this.propertyPanel.clearFields();
        }
    }

    public final void setSelection(Set selection) {
        if (this.treePanel != null) {
            this.treePanel.setSelectedObjects(selection);
            // Reads the selection back from the tree instead of reusing the argument, so the panel
            // shows what the tree actually selected.
            this.updateFromSelection(this.treePanel.getSelectedObjects());
        } else {
            this.updateFromSelection(collectSelectable(selection));
        }

    }

    private static Set collectSelectable(Set source) {
        LinkedHashSet selectable = new LinkedHashSet();
        source.forEach(item -> {
            // Only Component instances are kept, in the source set's iteration order.
            if (item instanceof Component element) {
                selectable.add(element);
            }
        });
        return selectable;
    }

    public final void refresh() {
        if (this.treePanel != null) {
            this.treePanel.rebuild();
        }

    }
}
