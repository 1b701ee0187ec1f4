/*
 * Lists the Material elements of a library document in a sortable single-selection table and
 * copies the chosen one into the model root. The library is read without a namespace, so each copy
 * is moved into the gbXML namespace before it is added. After each add attempt the caller's
 * onAdded callback runs so its own views can refresh.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Dialog for adding a material from a library document to the model.
 */
public final class MaterialLibraryDialog {
    private static final Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");

    final Shell shell;

    private final Table materialTable;
    /**
     * Receives the copied materials; libraryRoot is only read.
     */
    private final Element targetRoot;
    private final Element libraryRoot;
    private final Runnable onAdded;

    public MaterialLibraryDialog(Element targetRoot, Element libraryRoot, Runnable onAdded) {
        this.targetRoot = targetRoot;
        this.libraryRoot = libraryRoot;
        this.onAdded = onAdded;

        shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        shell.setText("Material Library");
        shell.setSize(800, 600);
        // Two grid columns: the table and the button each span both, and the button sits at the
        // right end.
        shell.setLayout(new GridLayout(2, false));
        shell.addTraverseListener(event -> {
            if (event.keyCode == SWT.ESC) {
                shell.close();
            }
        });

        // Without SWT.MULTI, at most one library material is selected at a time.
        materialTable = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
        materialTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        materialTable.setHeaderVisible(true);
        materialTable.setLinesVisible(true);

        String[] columns = {"Name", "Description", "R-Value", "Thickness", "Conductivity"};
        for (String col : columns) {
            TableColumn column = new TableColumn(materialTable, SWT.NONE);
            column.setText(col);
            column.setWidth(100);
        }
        // All columns start at 100 pixels, then the name and description columns are widened.
        materialTable.getColumn(0).setWidth(200);
        materialTable.getColumn(1).setWidth(150);

        Button button = new Button(shell, SWT.PUSH);
        button.setText("Add Material");
        // Starts disabled; the selection listener receives this button along with the dialog.
        button.setEnabled(false);
        button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        button.addListener(SWT.Selection, event -> addSelectedMaterial());

        materialTable.addSelectionListener(new LibraryMaterialSelectionListener(this, button));
        TableSorter.makeSortable(materialTable, () -> refreshTable());

        refreshTable();
    }

    /**
     * Copies only the element of the first selected row. With nothing selected no copy is made,
     * but onAdded still runs.
     */
    final void addSelectedMaterial() {
        TableItem[] selection;
        Element selected;
        if ((selected = (selection = materialTable.getSelection()).length > 0 ? (Element) selection[0].getData() : null) != null) {
            // Only copy the material if the model has no element with the same id yet
            if (!targetRoot.getChildren(selected.getName(), gbxmlNamespace).stream().anyMatch(child -> child.getAttributeValue("id").equals(selected.getAttributeValue("id")))) {
                // Cloning leaves the library document untouched, and applyNamespace makes the copy
                // visible to the model's namespaced lookups.
                targetRoot.addContent(applyNamespace(selected.clone()));
            }
        }
        // Runs even when the material was skipped as a duplicate.
        onAdded.run();
    }

    // Moves the element and all its descendants into the gbXML namespace
    private static Element applyNamespace(Element element) {
        element.setNamespace(gbxmlNamespace);
        // Changes the element in place, depth first, and returns it so the call can be chained.
        element.getChildren().forEach(MaterialLibraryDialog::applyNamespace);
        return element;
    }

    private void refreshTable() {
        materialTable.removeAll();
        // The library's Materials and Material elements are looked up without a namespace, unlike
        // the model's children.
        populateTable(materialTable, libraryRoot.getChild("Materials").getChildren("Material"), new String[]{"Name", "Description", "R-value", "Thickness", "Conductivity"});
    }

    private void populateTable(Table table, List list, String[] columns) {
        int sortColumn = Arrays.asList(table.getColumns()).indexOf(table.getSortColumn());
        for (Element element : (List<Element>) TableSorter.sortValues(list, table.getSortDirection() == SWT.UP, (Function<Element, String>) row -> getChildText(row, columns[sortColumn]))) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(element);
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = getChildText(element, columns[i]);
            }
            item.setText(values);
        }
    }

    /**
     * Looks up children without a namespace to match the library document; a missing child gives
     * an empty cell.
     */
    private static String getChildText(Element element, String name) {
        Element child;
        if ((child = element.getChild(name)) != null) {
            return child.getText();
        }
        return "";
    }
}
