/*
 * Shows and edits the Construction, Material and WindowType children of a gbXML root element in a
 * modal dialog with three tabs, one table per kind. Every table row carries its Element as item
 * data, so buttons and double-clicks map the current selection back to elements. Those elements
 * are then added, detached or handed to an editor dialog. After each change refreshTables rebuilds
 * all three tables from the root, keeps the selection and resets the buttons through
 * updateButtons. Library imports parse a bundled XML resource and open a library dialog that calls
 * back into refreshTables.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;

public final class ConstructionsDialog {
    /**
     * Every lookup and every new element in this class uses this namespace. Children of the root
     * outside it are neither listed nor counted by nextId.
     */
    private static final Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");

    /**
     * The model element that is read and changed in place. Each table is a live view of its
     * children, and the dialog keeps no copy of them.
     */
    private Element root;
    private Table constructionTable;
    private Table materialTable;
    private Table windowTable;

    /**
     * Created together with the object on the display of the calling thread, so the dialog must be
     * constructed on the UI thread.
     */
    public Shell shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

    private Button addConstructionButton;
    private Button removeConstructionButton;
    private Button editConstructionButton;
    private Button addMaterialButton;
    private Button removeMaterialButton;
    private Button editMaterialButton;
    private Button addWindowTypeButton;
    private Button removeWindowTypeButton;
    private Button editWindowTypeButton;

    private Button addConstructionFromLibraryButton;
    private Button addMaterialFromLibraryButton;

    /**
     * Builds the three tabs in one pattern: a table, sortable columns and a row of buttons, all
     * wired to this dialog. Remove and Edit start disabled until a selection exists.
     */
    public ConstructionsDialog(Element root) {
        this.root = root;
        shell.setText("Constructions");
        shell.setSize(850, 550);
        shell.setLayout(new GridLayout());
        // Escape closes the dialog from any control inside it.
        shell.addTraverseListener(event -> {
            if (event.keyCode == SWT.ESC) {
                shell.close();
            }
        });

        TabFolder folder = new TabFolder(shell, SWT.NONE);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        TabItem constructionsItem = new TabItem(folder, SWT.NONE);
        constructionsItem.setText("Constructions");

        Composite constructionsPage = new Composite(folder, SWT.NONE);
        constructionsPage.setLayout(new GridLayout());
        constructionsItem.setControl(constructionsPage);

        constructionTable = new Table(constructionsPage, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        constructionTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        constructionTable.setHeaderVisible(true);
        constructionTable.setLinesVisible(true);
        addColumns(constructionTable, new String[]{"Name", "Description", "U-Value"}, new int[]{200, 150, 90});
        // The sorter gets refreshTables as its callback, so a header click rebuilds the tables
        // through populateTable, which reads the sort column and direction.
        TableSorter.makeSortable(constructionTable, () -> refreshTables());

        Composite constructionButtons = new Composite(constructionsPage, SWT.NONE);
        RowLayout constructionLayout = new RowLayout();
        // Removes the RowLayout's default left margin for the button row.
        constructionLayout.marginLeft = 0;
        constructionButtons.setLayout(constructionLayout);

        addConstructionButton = createButton(constructionButtons, "New");
        addConstructionButton.addSelectionListener(new AddConstructionListener(this));

        removeConstructionButton = createButton(constructionButtons, "Remove");
        removeConstructionButton.setEnabled(false);
        removeConstructionButton.addSelectionListener(new RemoveConstructionListener(this));

        editConstructionButton = createButton(constructionButtons, "Edit Construction");
        editConstructionButton.setEnabled(false);
        editConstructionButton.addSelectionListener(new EditConstructionListener(this));

        addConstructionFromLibraryButton = createButton(constructionButtons, "Add from Library");
        addConstructionFromLibraryButton.addSelectionListener(new AddConstructionFromLibraryListener(this));

        // A plain selection only updates the button states. Default selection is handled by the
        // separate activate listener, which opens the editor.
        constructionTable.addListener(SWT.Selection, event -> updateButtons());
        constructionTable.addSelectionListener(new ConstructionActivateListener(this));

        TabItem materialsItem = new TabItem(folder, SWT.NONE);
        materialsItem.setText("Materials");

        Composite materialsPage = new Composite(folder, SWT.NONE);
        materialsPage.setLayout(new GridLayout());
        materialsItem.setControl(materialsPage);

        materialTable = new Table(materialsPage, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        materialTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        materialTable.setHeaderVisible(true);
        materialTable.setLinesVisible(true);
        addColumns(materialTable, new String[]{"Name", "Description", "R-Value", "Thickness", "Conductivity"}, new int[]{200, 150, 90, 90, 90});
        TableSorter.makeSortable(materialTable, () -> refreshTables());

        Composite materialButtons = new Composite(materialsPage, SWT.NONE);
        RowLayout materialLayout = new RowLayout();
        materialLayout.marginLeft = 0;
        materialButtons.setLayout(materialLayout);

        addMaterialButton = createButton(materialButtons, "New");
        addMaterialButton.addSelectionListener(new AddMaterialListener(this));

        removeMaterialButton = createButton(materialButtons, "Remove");
        removeMaterialButton.setEnabled(false);
        removeMaterialButton.addSelectionListener(new RemoveMaterialListener(this));

        editMaterialButton = createButton(materialButtons, "Edit Material");
        editMaterialButton.setEnabled(false);
        editMaterialButton.addSelectionListener(new EditMaterialListener(this));

        addMaterialFromLibraryButton = createButton(materialButtons, "Add from Library");
        addMaterialFromLibraryButton.addSelectionListener(new AddMaterialFromLibraryListener(this));

        materialTable.addListener(SWT.Selection, event -> updateButtons());
        materialTable.addSelectionListener(new MaterialActivateListener(this));

        TabItem windowsItem = new TabItem(folder, SWT.NONE);
        windowsItem.setText("Windows");

        Composite windowsPage = new Composite(folder, SWT.NONE);
        windowsPage.setLayout(new GridLayout());
        windowsItem.setControl(windowsPage);

        windowTable = new Table(windowsPage, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        windowTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        windowTable.setHeaderVisible(true);
        windowTable.setLinesVisible(true);
        addColumns(windowTable, new String[]{"Name", "Description", "U-Value", "Transmittance"}, new int[]{200, 150, 90, 90});
        TableSorter.makeSortable(windowTable, () -> refreshTables());

        Composite windowButtons = new Composite(windowsPage, SWT.NONE);
        RowLayout windowLayout = new RowLayout();
        windowLayout.marginLeft = 0;
        windowButtons.setLayout(windowLayout);

        addWindowTypeButton = createButton(windowButtons, "New");
        addWindowTypeButton.addSelectionListener(new AddWindowTypeListener(this));

        removeWindowTypeButton = createButton(windowButtons, "Remove");
        removeWindowTypeButton.setEnabled(false);
        removeWindowTypeButton.addSelectionListener(new RemoveWindowTypeListener(this));

        editWindowTypeButton = createButton(windowButtons, "Edit WindowType");
        editWindowTypeButton.setEnabled(false);
        editWindowTypeButton.addSelectionListener(new EditWindowTypeListener(this));

        windowTable.addListener(SWT.Selection, event -> updateButtons());
        windowTable.addSelectionListener(new WindowTypeActivateListener(this));

        // Runs last because updateButtons needs every button to exist; it fills the tables from
        // the root for the first time.
        refreshTables();
    }

    private static Button createButton(Composite parent, String label) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        return button;
    }

    /**
     * Titles and widths are paired by index, so widths needs at least as many entries as titles.
     */
    private static void addColumns(Table table, String[] titles, int[] widths) {
        for (int i = 0; i < titles.length; i++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(titles[i]);
            column.setWidth(widths[i]);
        }
    }

    /**
     * Appends a new Construction whose Name equals its fresh id, opens its editor and then selects
     * the new row. Example: with construction_1 and construction_4 present, the new element gets
     * id and Name construction_5.
     */
    final void addConstruction() {
        String id = nextId("construction_", root.getChildren("Construction", gbxmlNamespace));
        Element construction = new Element("Construction", gbxmlNamespace).setAttribute("id", id);
        construction.addContent(new Element("Name", gbxmlNamespace).setText(id));
        root.addContent(construction);
        // The refresh below shows the new row straight away; refreshOnClose's dispose listener
        // picks up whatever the editor changed by the time it closes.
        refreshOnClose(new ConstructionEditor(root, construction).shell).open();
        refreshTables();
        // Replaces the restored selection with only the new construction, so Edit and Remove act
        // on it.
        selectItems(constructionTable, Set.of(construction));
    }

    /**
     * Parses the bundled library resource on every click and opens a ConstructionLibrary dialog
     * over its root element, giving it refreshTables to call back. Read or parse failures come out
     * as an unchecked RuntimeException, and try-with-resources closes the stream.
     */
    final void addConstructionFromLibrary() {
        try (InputStream is = getClass().getResourceAsStream("/com/syneza/modeller/ui/construction/NrmConstructionLibrary.xml")) {
            Document doc = XmlUtils.newSaxBuilder().build(is);
            new ConstructionLibrary(root, doc.getRootElement(), () -> refreshTables()).shell.open();
            refreshTables();
        } catch (IOException | JDOMException ex) {
            throw new RuntimeException("Error adding material from library", ex);
        }
    }

    /**
     * Each of these three methods maps the selected rows back to the Elements that populateTable
     * stored as item data. With nothing selected they yield an empty list.
     */
    private List selectedConstructions() {
        return CollectionUtils.map(Arrays.asList(constructionTable.getSelection()), item -> (Element) item.getData());
    }

    private List selectedMaterials() {
        return CollectionUtils.map(Arrays.asList(materialTable.getSelection()), item -> (Element) item.getData());
    }

    private List selectedWindowTypes() {
        return CollectionUtils.map(Arrays.asList(windowTable.getSelection()), item -> (Element) item.getData());
    }

    /**
     * Detaches every selected construction from the root; an empty selection changes nothing.
     * Detached elements are no longer children of the root, so refreshTables drops them from the
     * table and from the selection.
     */
    final void removeConstruction() {
        List list;
        if (!(list = selectedConstructions()).isEmpty()) {
            list.forEach((Consumer<Element>) Element::detach);
            refreshTables();
        }
    }

    /**
     * Acts only when exactly one row is selected, the same rule updateButtons uses for the Edit
     * button. A double-click with several rows selected does nothing.
     */
    final void editConstruction() {
        List list;
        if ((list = selectedConstructions()).size() == 1) {
            refreshOnClose(new ConstructionEditor(root, (Element) list.get(0)).shell).open();
            refreshTables();
        }
    }

    /**
     * Works like addConstruction with the prefix material_, but edits the new element through
     * MaterialDialog.
     */
    final void addMaterial() {
        String id = nextId("material_", root.getChildren("Material", gbxmlNamespace));
        Element material = new Element("Material", gbxmlNamespace).setAttribute("id", id);
        material.addContent(new Element("Name", gbxmlNamespace).setText(id));
        root.addContent(material);
        new MaterialDialog(material).open();
        refreshTables();
        selectItems(materialTable, Set.of(material));
    }

    /**
     * Reads the same bundled library resource as addConstructionFromLibrary and lists its
     * materials in a MaterialLibraryDialog, which calls refreshTables after each add.
     */
    final void addMaterialFromLibrary() {
        try (InputStream is = getClass().getResourceAsStream("/com/syneza/modeller/ui/construction/NrmConstructionLibrary.xml")) {
            Document doc = XmlUtils.newSaxBuilder().build(is);
            new MaterialLibraryDialog(root, doc.getRootElement(), () -> refreshTables()).shell.open();
            refreshTables();
        } catch (IOException | JDOMException ex) {
            throw new RuntimeException("Error adding material from library", ex);
        }
    }

    /**
     * Same rule as removeConstruction: every selected material is detached, and an empty selection
     * changes nothing.
     */
    final void removeMaterial() {
        List list;
        if (!(list = selectedMaterials()).isEmpty()) {
            list.forEach((Consumer<Element>) Element::detach);
            refreshTables();
        }
    }

    /**
     * Opens MaterialDialog only for a single selected material.
     */
    final void editMaterial() {
        List list;
        if ((list = selectedMaterials()).size() == 1) {
            new MaterialDialog((Element) list.get(0)).open();
            refreshTables();
        }
    }

    /**
     * Creates a WindowType numbered after the existing windowtype_ ids, e.g. windowtype_1 when
     * none exist, and opens it in WindowTypeDialog.
     */
    final void addWindowType() {
        String id = nextId("windowtype_", root.getChildren("WindowType", gbxmlNamespace));
        Element windowType = new Element("WindowType", gbxmlNamespace).setAttribute("id", id);
        windowType.addContent(new Element("Name", gbxmlNamespace).setText(id));
        root.addContent(windowType);
        new WindowTypeDialog(windowType).open();
        refreshTables();
        selectItems(windowTable, Set.of(windowType));
    }

    /**
     * Detaches all selected window types and then rebuilds the tables.
     */
    final void removeWindowType() {
        List list;
        if (!(list = selectedWindowTypes()).isEmpty()) {
            list.forEach((Consumer<Element>) Element::detach);
            refreshTables();
        }
    }

    /**
     * Opens WindowTypeDialog only when exactly one window type is selected.
     */
    final void editWindowType() {
        List list;
        if ((list = selectedWindowTypes()).size() == 1) {
            new WindowTypeDialog((Element) list.get(0)).open();
            refreshTables();
        }
    }

    // The editor shell does not block, so the tables are refreshed again when it closes
    private Shell refreshOnClose(Shell editorShell) {
        // The isDisposed check skips the refresh if this dialog was closed first, since its tables
        // would then be gone.
        editorShell.addDisposeListener(event -> {
            if (!shell.isDisposed()) {
                refreshTables();
            }
        });
        return editorShell;
    }

    /**
     * Selections are read before removeAll, which discards the items and their data. Afterwards
     * each row is reselected if its Element is in the saved set, so removed elements simply end up
     * unselected.
     */
    private void refreshTables() {
        List constructions = selectedConstructions();
        List materials = selectedMaterials();
        List windowTypes = selectedWindowTypes();
        constructionTable.removeAll();
        materialTable.removeAll();
        windowTable.removeAll();
        populateTable(constructionTable, root.getChildren("Construction", gbxmlNamespace), new String[]{"Name", "Description", "U-value"});
        populateTable(materialTable, root.getChildren("Material", gbxmlNamespace), new String[]{"Name", "Description", "R-value", "Thickness", "Conductivity"});
        populateTable(windowTable, root.getChildren("WindowType", gbxmlNamespace), new String[]{"Name", "Description", "U-value", "Transmittance"});
        selectItems(constructionTable, new HashSet(constructions));
        selectItems(materialTable, new HashSet(materials));
        selectItems(windowTable, new HashSet(windowTypes));
        updateButtons();
    }

    /**
     * Selects exactly the rows whose item data is in items, replacing any earlier selection, then
     * syncs the buttons. An empty set clears the selection.
     */
    private void selectItems(Table table, Set items) {
        table.setSelection((TableItem[]) CollectionUtils.filter((Iterable) Arrays.asList(table.getItems()), item -> items.contains(((TableItem) item).getData())).toArray(new TableItem[0]));
        updateButtons();
    }

    /**
     * Remove needs at least one selected row and Edit needs exactly one, matching the guards in
     * the remove and edit methods.
     */
    private void updateButtons() {
        removeConstructionButton.setEnabled(constructionTable.getSelectionCount() > 0);
        editConstructionButton.setEnabled(constructionTable.getSelectionCount() == 1);
        removeMaterialButton.setEnabled(materialTable.getSelectionCount() > 0);
        editMaterialButton.setEnabled(materialTable.getSelectionCount() == 1);
        removeWindowTypeButton.setEnabled(windowTable.getSelectionCount() > 0);
        editWindowTypeButton.setEnabled(windowTable.getSelectionCount() == 1);
    }

    /**
     * Adds one row per element in the order TableSorter.sortValues returns. The entries of columns
     * are child element names, looked up apart from the header titles, and must match the headers
     * by position.
     */
    private void populateTable(Table table, List list, String[] columns) {
        // Index of the header the sorter marked; it picks which child's text serves as the sort
        // key.
        int sortColumn = Arrays.asList(table.getColumns()).indexOf(table.getSortColumn());
        for (Element element : (List<Element>) TableSorter.sortValues(list, table.getSortDirection() == SWT.UP, (Function<Element, String>) row -> getChildText(row, columns[sortColumn]))) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(element);
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A missing child shows as an empty cell.
                values[i] = getChildText(element, columns[i]);
            }
            item.setText(values);
        }
    }

    /**
     * Looks the child up in the gbXML namespace and returns empty text when it is absent.
     */
    private static String getChildText(Element element, String name) {
        Element child;
        if ((child = element.getChild(name, gbxmlNamespace)) != null) {
            return child.getText();
        }
        return "";
    }

    // Builds the prefix followed by one more than the highest numeric suffix already used by an id.
    private static String nextId(String prefix, List list) {
        int i = 0;
        for (Element element : (List<Element>) list) {
            String attributeValue;
            String suffix;
            // The \d+ check makes sure only digit-only suffixes reach Integer.parseInt.
            if ((attributeValue = element.getAttributeValue("id")).startsWith(prefix) && (suffix = attributeValue.substring(prefix.length())).matches("\\d+")) {
                i = Math.max(i, Integer.parseInt(suffix));
            }
        }
        return prefix + (i + 1);
    }
}
