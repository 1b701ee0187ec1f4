/*
 * Shows the Construction entries of a source gbXML document in a sortable table and copies the
 * selected entry into a target document, together with the Layer and Material elements it
 * references. Source elements are read without a namespace, while the target is searched and
 * filled in the gbXML namespace, so each copy is moved into that namespace before it is added. The
 * onApplied callback runs after each import attempt.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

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

public final class ConstructionLibrary {

	private static final Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");
	final Shell shell;
	private final Table constructionTable;
	private final Element targetDocument;
	private final Element sourceDocument;
	private final Runnable onApplied;

	public ConstructionLibrary(Element targetDocument, Element sourceDocument, Runnable onApplied) {
		this.targetDocument = targetDocument;
		this.sourceDocument = sourceDocument;
		this.onApplied = onApplied;
		shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("Construction Library");
		shell.setSize(800, 600);
		shell.setLayout(new GridLayout(2, false));
		shell.addTraverseListener(event -> {
			if (event.keyCode == SWT.ESC) {
				shell.close();
			}
		});
		constructionTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		constructionTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		constructionTable.setHeaderVisible(true);
		constructionTable.setLinesVisible(true);
		for (var name : new String[] { "Name", "Description", "U-Value" }) {
			var column = new TableColumn(constructionTable, SWT.NONE);
			column.setText(name);
			column.setWidth(100);
		}
		// All three columns start at 100 pixels, and then Name and Description are widened.
		constructionTable.getColumn(0).setWidth(200);
		constructionTable.getColumn(1).setWidth(150);
		var addBtn = new Button(shell, SWT.PUSH);
		addBtn.setText("Add Construction");
		// The button starts disabled and is passed to the table's selection listener along with
		// this dialog.
		addBtn.setEnabled(false);
		addBtn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		addBtn.addListener(SWT.Selection, event -> importSelected());
		constructionTable.addSelectionListener(new LibrarySelectionListener(this, addBtn));
		TableSorter.makeSortable(constructionTable, this::populateTable);
		populateTable();
	}

	final void importSelected() {
		var selectedTableItems = constructionTable.getSelection();
		// Only the first selected row is used; its data is the source Construction element that
		// fillTable stored.
		var constructionNode = selectedTableItems.length > 0 ? (Element) selectedTableItems[0].getData() : null;
		if (constructionNode != null) {
			// Import construction
			importElement(constructionNode);
			// Import layers
			constructionNode.getChildren("LayerId").forEach(layerId -> {
				// Each LayerId is matched against every Layer in the source's Layers container,
				// and each matched layer's MaterialIds against the Materials container.
				sourceDocument.getChild("Layers").getChildren("Layer").forEach(layer -> {
					if (layer.getAttributeValue("id").equals(layerId.getAttributeValue("layerIdRef"))) {
						importElement(layer);
						// Import materials
						layer.getChildren("MaterialId").forEach(materialId -> {
							sourceDocument.getChild("Materials").getChildren("Material").forEach(material -> {
								if (material.getAttributeValue("id").equals(materialId.getAttributeValue("materialIdRef"))) {
									importElement(material);
								}
							});
						});
					}
				});
			});
		}
		// Runs even when no row is selected.
		onApplied.run();
	}

	/**
	 * A deep copy is added only when the target has no element with the same name and id. An
	 * existing element is kept unchanged, and layers or materials shared by several constructions
	 * are not duplicated.
	 */
	private void importElement(Element element) {
		var list = targetDocument.getChildren(element.getName(), gbxmlNamespace);
		if (!list.stream().anyMatch(e -> e.getAttributeValue("id").equals(element.getAttributeValue("id")))) {
			targetDocument.addContent(withGbxmlNamespace(element.clone()));
		}
	}
	
	/**
	 * Changes the namespace in place for the element and every descendant, then returns the same
	 * element.
	 */
	private static Element withGbxmlNamespace(Element elem) {
		elem.setNamespace(gbxmlNamespace);
		elem.getChildren().forEach(ConstructionLibrary::withGbxmlNamespace);
		return elem;
	}

	private void populateTable() {
		// Cleared first so each rebuild replaces the rows instead of appending to them.
		constructionTable.removeAll();
		var constructions = sourceDocument.getChild("Constructions").getChildren("Construction");
		fillTable(constructionTable, constructions,  new String[] { "Name", "Description", "U-value" });
	}
	
	private void fillTable(Table table, List<Element> elements, String[] childNames) {
		// Position of the sort column, which picks the child whose text is the sort key; rows are
		// ascending when the direction is SWT.UP.
		final int sortColumn = Arrays.asList(table.getColumns()).indexOf(table.getSortColumn());
		for (var e : (List<Element>) TableSorter.sortValues(elements, table.getSortDirection() == SWT.UP, e -> getChildTextOrEmpty((Element) e, childNames[sortColumn]))) {
			var item = new TableItem(table, SWT.NONE);
			item.setData(e);
			var values = new String[childNames.length];
			for (var i = 0; i < values.length; i++) {
				values[i] = getChildTextOrEmpty(e, childNames[i]);
			}
			item.setText(values);
		}
	}

	/**
	 * A missing child gives an empty string, so cells and sort keys are never null.
	 */
	private static String getChildTextOrEmpty(Element e, String childName) {
		var elem = e.getChild(childName);
		if (elem != null) {
			return elem.getText();
		}
		return "";
	}
	
}
