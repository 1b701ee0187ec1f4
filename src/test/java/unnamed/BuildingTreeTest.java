/*
 * Drives the SWT tree and property panels over the default model by firing widget events directly
 * instead of using real input. Each test gets its own shell and split panel. Edits reported by
 * either panel increment changes, and tree edits also refresh the panel so the tree shows new
 * structure. The helpers select through the panel, pick context-menu items by label and find a
 * property text field by the label before it. After each test every open shell, dialogs included,
 * is disposed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BuildingTreeTest {
    private final Display display = Display.getDefault();
    private final Shell shell = new Shell(display);
    private final SplitPanel panel = new SplitPanel(shell, true);
    private final BuildingModel model;
    private final BuildingBlock block;
    private int changes;

    BuildingTreeTest() throws Exception {
        model = DefaultModel.of(new MainWindow());
        block = (BuildingBlock) model.elements.get(0);
        panel.treePanel.model = model;
        panel.propertyPanel.model = model;
        panel.treePanel.editListeners.add((Runnable) () -> { changes++; panel.refresh(); });
        panel.propertyPanel.editListeners.add((Runnable) () -> changes++);
        panel.refresh();
        shell.open();
    }

    @AfterEach
    void close() {
        // Disposes all shells, so a prompt left open by one test cannot leak into the next.
        Arrays.stream(display.getShells()).forEach(Shell::dispose);
    }

    @Test
    void theTreeListsTheDefaultBlockAndItsHeightIsEditedInThePropertyPanel() {
        Tree tree = panel.treePanel.tree.tree;
        TreeItem building = tree.getItem(0);
        assertEquals("Building", building.getText());
        // The root "Building" item holds one child, the default block.
        assertEquals(1, building.getItemCount());
        TreeItem item = building.getItem(0);
        assertEquals(block.getName(), item.getText());

        // An array, so the lambda can update the count.
        int[] reported = {0};
        panel.treePanel.addSelectionListener(() -> reported[0]++);
        tree.setSelection(item);
        // Programmatic setSelection fires no selection event, so the event is sent by hand.
        tree.notifyListeners(SWT.Selection, new Event());
        assertEquals(1, reported[0]);
        assertEquals(Set.of(block), panel.treePanel.getSelectedObjects());

        Text height = field(shell, "Height: ");
        // The property panel shows the default height 2.4.
        assertEquals("2.4", height.getText());
        height.setText("3.5");
        // DefaultSelection, as on Enter, commits the value; only the property panel's listener
        // counts it, giving one change.
        height.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals(3.5, block.height, 1e-9);
        assertEquals(1, changes);
    }

    @Test
    void aFractionalValueShownInACommaLocaleIsKeptWhenItsFieldIsEdited() {
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        // German formats use a comma as the decimal separator, yet the field must still show 1.5,
        // and committing it unchanged must keep 1.5.
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            block.location = new Vector3(1.5, 0, 0);
            select(block);
            Text x = field(shell, "X: ");
            assertEquals("1.5", x.getText());
            x.notifyListeners(SWT.DefaultSelection, new Event());
            assertEquals(1.5, block.location.getX(), 1e-9);
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(Locale.Category.FORMAT, locale);
        }
    }

    @Test
    void duplicateAboveThenCreateGroupThenUngroup() {
        select(block);
        click("Create Duplicate Above");
        BuildingBlock above = (BuildingBlock) model.elements.get(1);
        // The duplicate sits on top of the block, at the block's height of 2.4.
        assertEquals(2.4, above.location.getZ(), 1e-9);

        select(block, above);
        click("Create Group");
        // Grouping replaces both blocks with one Floor holding them, shown in the tree as two
        // items under the group.
        assertEquals(1, model.elements.size());
        Floor group = (Floor) model.elements.get(0);
        assertEquals(List.of(block, above), group.children);
        assertEquals(2, panel.treePanel.tree.tree.getItem(0).getItem(0).getItemCount());

        // With the group moved 1 along x, ungrouping returns the children to the top level and
        // adds that offset to the block.
        group.location = new Vector3(1, 0, 0);
        select(group);
        click("Ungroup");
        assertEquals(List.of(block, above), model.elements);
        assertEquals(1, block.location.getX(), 1e-9);
        // One change per menu action: duplicate, group and ungroup.
        assertEquals(3, changes);
    }

    @Test
    void extrudeTurnsAPolygonIntoAPrismOfTheEnteredDistance() {
        Polygon3D polygon = new Polygon3D();
        polygon.vertices = new ArrayList<>(List.of(new Vector3(0, 0, 0), new Vector3(4, 0, 0), new Vector3(4, 3, 0)));
        model.add(polygon);
        panel.refresh();
        select(polygon);
        click("Extrude...");

        // The dialog is found among the shells by its title; its first text field is filled and
        // its default button pressed.
        Shell prompt = Arrays.stream(display.getShells()).filter(s -> s.getText().equals("Extrude")).findFirst().orElseThrow();
        ((Text) Arrays.stream(prompt.getChildren()).filter(c -> c instanceof Text).findFirst().orElseThrow()).setText("2.5");
        prompt.getDefaultButton().notifyListeners(SWT.Selection, new Event());

        // The polygon gives way to a prism of height 2.5 that reuses the very same vertex list.
        assertEquals(2, model.elements.size());
        Prism prism = (Prism) model.elements.get(1);
        assertEquals(2.5, prism.height, 1e-9);
        assertSame(polygon.vertices, prism.baseVertices);
    }

    private void select(Component... items) {
        // Selects through the panel, then checks that the tree reports exactly those items.
        panel.setSelection(new LinkedHashSet<>(List.of(items)));
        assertEquals(Set.of(items), panel.treePanel.getSelectedObjects());
    }

    private void click(String label) {
        Tree tree = panel.treePanel.tree.tree;
        // MenuDetect is fired before the menu items are read; a missing label fails the test
        // through orElseThrow.
        tree.notifyListeners(SWT.MenuDetect, new Event());
        MenuItem item = Arrays.stream(tree.getMenu().getItems()).filter(i -> i.getText().equals(label)).findFirst().orElseThrow();
        item.notifyListeners(SWT.Selection, new Event());
    }

    private static Text field(Composite parent, String label) {
        List<Control> children = List.of(parent.getChildren());
        // Depth-first search for a Label with exactly this text, returning the control right after
        // it as a Text. A hit inside a nested composite is searched twice, and null means nothing
        // was found.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof Label l && l.getText().equals(label)) return (Text) children.get(i + 1);
            if (children.get(i) instanceof Composite c && field(c, label) != null) return field(c, label);
        }
        return null;
    }
}
