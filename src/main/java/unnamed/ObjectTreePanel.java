/*
 * Shows the building model as a multi-select tree and translates between tree items and model
 * objects. rebuild turns model.elements into nodes whose data is always a list: the root holds the
 * model, each component node holds its component, and each opening node holds its block plus the
 * opening. getSelectedObjects reads those lists back into Components, and setSelectedObjects maps
 * objects back to items. Tree selection changes run selectionListeners, and context-menu edits run
 * editListeners.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public final class ObjectTreePanel {
    public final TreeTableView tree;
    /**
     * Must be set before rebuild is called or a context menu opens; the menu reads it when it is
     * shown.
     */
    public BuildingModel model;
    /**
     * Each runnable runs, through RunAllListener, on every tree selection change.
     */
    List selectionListeners = new ArrayList<>();
    /**
     * Each runnable runs after the context menu reports an edit.
     */
    public List editListeners = new ArrayList<>();

    public ObjectTreePanel(Composite composite) {
        SashForm panel = new SashForm(composite, SWT.VERTICAL);
        tree = new TreeTableView(panel, SWT.MULTI, TreeKeyFunction.compositeKey);
        tree.addSelectionListener(new RunAllListener(this));
        tree.tree.addKeyListener(new DeleteKeyListener(this));
        // Each menu request builds a fresh menu for the current selection, and the menu's callback
        // runs every edit listener.
        tree.addMenuDetectListener(event -> new SolidContextMenu(model).buildMenu(tree.tree, getSelectedObjects(), () -> editListeners.forEach((Consumer<Runnable>)Runnable::run)));
    }

    public final void setTreeEnabled(boolean enabled) {
        tree.tree.setEnabled(enabled);
    }

    /**
     * Collects every Component found in the data lists of the selected items, keeping selection
     * order and dropping duplicates; for an opening item the block is among them.
     */
    public final Set getSelectedObjects() {
        Set objects = new LinkedHashSet<>();
        TreeItem[] items = tree.tree.getSelection();

        for (TreeItem item : items) {
            Object data;
            if ((data = TreeTableView.dataOf(item)) instanceof List list) {
                for (Object element : list) {
                    if (element instanceof Component component) {
                        objects.add(component);
                    }
                }
            }
        }

        return objects;
    }

    public final void setSelectedObjects(Set selected) {
        // Objects that are not Identifiable map to null before nonNull is applied, so only real
        // ids are kept.
        HashSet ids = new HashSet<>(CollectionUtils.nonNull(CollectionUtils.map(selected, ObjectTreePanel::getObjectId)));
        HashSet resolved = new HashSet<>();

        // First pass: an item is chosen if its data holds an Opening from the selection.
        for (TreeItem item : (List<TreeItem>) tree.allItems) {
            Object data;
            if ((data = TreeTableView.dataOf(item)) instanceof List) {
                if (CollectionUtils.anyMatch((List) data,
                        element -> (element instanceof Opening) && selected.contains(element))) {
                    resolved.add(item);
                }
            }
        }

        // No opening matched: fall back to matching the other objects by identity or id
        if (resolved.isEmpty()) {
            for (TreeItem item : (List<TreeItem>) tree.allItems) {
                Object data;
                if ((data = TreeTableView.dataOf(item)) instanceof List) {
                    // Every element must be one of the listed types and either selected or sharing
                    // an id with a selected object, so a different instance with the same id still
                    // matches.
                    if (CollectionUtils.allMatch((List) data,
                            element -> ((element instanceof BuildingBlock)
                                    || (element instanceof Mesh)
                                    || (element instanceof Prism)
                                    || (element instanceof Polygon3D)
                                    || (element instanceof Line)
                                    || (element instanceof Skylight)
                                    || (element instanceof Floor)) && (selected.contains(element) || ids.contains(getObjectId(element)))
                    )) resolved.add(item);
                }
            }
        }

        tree.setSelection((TreeItem[]) resolved.toArray(new TreeItem[0]));
    }

    /**
     * Returns null for any object that is not Identifiable.
     */
    private static Long getObjectId(Object object) {
        if (object instanceof Identifiable identifiable) {
            return identifiable.getId();
        } else return null;
    }

    public final void rebuild() {
        // Checked before the items are replaced, so the root is expanded only when the tree was
        // empty, as on the first build.
        boolean isEmpty = (tree.tree.getTopItem() == null);
        TreeNode root = new TreeNode();
        root.texts = new String[]{"Building"};
        // The root's data is the model itself, not a component.
        root.data = List.of(model);
        addItems(root, model.elements);
        tree.setItems(List.of(root));
        if (isEmpty) tree.tree.getTopItem().setExpanded(true);
    }

    /**
     * Adds one child per component and recurses into Skylight and Floor children; a BuildingBlock
     * gets one child per opening, exterior walls first, labelled by the opening's type.
     */
    private void addItems(TreeNode node, Collection collection) {
        for (Component component : (Collection<Component>) collection) {
            TreeNode componentNode;
            (componentNode = new TreeNode()).data = List.of(component);
            componentNode.texts = new String[]{component.getName()};
            node.addChild(componentNode);
            if (component instanceof BuildingBlock block) {
                CollectionUtils.concat(block.exteriorWalls, block.interiorWalls).forEach((Consumer<WallSegment>) wall -> wall.openings.forEach((Consumer<Opening>) opening -> {
                    TreeNode openingNode;
                    (openingNode = new TreeNode()).data = List.of(block, opening);
                    openingNode.texts = new String[]{String.valueOf(opening.type)};
                    componentNode.addChild(openingNode);
                }));
            } else if (component instanceof Skylight skylight) {
                addItems(componentNode, skylight.children);
            } else if (component instanceof Floor floor) {
                addItems(componentNode, floor.children);
            }
        }
    }

    public final void addSelectionListener(Runnable runnable) {
        selectionListeners.add(runnable);
    }
}
