package unnamed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public final class SplitPanel {
    public final ObjectTreePanel model;
    public final PropertyPanel editor;
    public BuildingModel selectionHandler;

    public SplitPanel(Composite parent, boolean withTree) {
        if (withTree) {
            SashForm sash = new SashForm(parent, SWT.VERTICAL);
            this.model = new ObjectTreePanel(sash);
            this.model.addListener(() -> this.updateFromSelection(this.model.getSelectedObjects()));
            this.editor = new PropertyPanel(sash);
        } else {
            this.model = null;
            this.editor = new PropertyPanel(parent);
        }

    }

    public final void setEnabled(boolean enabled) {
        if (this.model != null) {
            this.model.setTreeEnabled(enabled);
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
        if (!openings.isEmpty()) {
            this.editor.showObjects(openings);
        } else if (!blocks.isEmpty()) {
            this.editor.showObjects(blocks);
        } else {
            this.editor.clearFields();
        }
    }

    public final void setSelection(Set selection) {
        if (this.model != null) {
            this.model.setSelectedObjects(selection);
            this.updateFromSelection(this.model.getSelectedObjects());
        } else {
            this.updateFromSelection(collectSelectable(selection));
        }

    }

    private static Set collectSelectable(Set source) {
        LinkedHashSet selectable = new LinkedHashSet();
        source.forEach(item -> {
            if (item instanceof Component element) {
                selectable.add(element);
            }
        });
        return selectable;
    }

    public final void refresh() {
        if (this.model != null) {
            this.model.rebuild();
        }

    }
}
