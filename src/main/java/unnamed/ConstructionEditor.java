/*
 * Edits one gbXML Construction element in a modal dialog. The three text fields write Name,
 * Description and U-value straight into the element. The list shows one row for each material
 * reached through the construction's LayerId, Layer and MaterialId references. Adding, removing
 * and reordering each change the JDOM tree first and then call refresh, which rebuilds the list,
 * the combo and the row-to-LayerId mapping from the tree. Row indexes are turned back into
 * elements through rowLayerIds, so that mapping must always be rebuilt together with the list
 * items.
 */
package unnamed;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Element;
import org.jdom2.Namespace;

public final class ConstructionEditor {
	static final Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");
	Shell shell;
	Element gbxmlRoot;
	private Element construction;
	List layerList;
	private Combo materialCombo;
	/**
	 * Material elements in the same order as the combo items, so a combo index picks its material
	 * directly.
	 */
	private java.util.List<Element> materials = new ArrayList<>();
	// the LayerId of each row of layerList
	private java.util.List<Element> rowLayerIds = new ArrayList<>();
	private Button moveUpButton;
	private Button moveDownButton;

	public ConstructionEditor(Element gbxmlRoot, Element construction) {
		this.construction = construction;
		shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.gbxmlRoot = gbxmlRoot;
		shell.setText("Construction");
		shell.setSize(400, 500);
		shell.setLayout(new GridLayout(2, false));
		// Escape closes the dialog with no other step, since every edit has already been written
		// into the tree.
		shell.addTraverseListener(event -> {
			if (event.keyCode == SWT.ESC) {
				shell.close();
			}
		});
		addTextField("Name", "Name", SWT.SINGLE);
		addTextField("Description", "Description", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		addTextField("U-Value (W/(m\u00b2.K))", "U-value", SWT.SINGLE);
		var lbl = new Label(shell, SWT.NONE);
		lbl.setText("Materials:");
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		layerList = new List(shell, SWT.BORDER);
		layerList.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		layerList.addSelectionListener(new MaterialSelectionListener(this));
		
		var buttonPanel = new Composite(shell, SWT.NONE);
		buttonPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		var layout = new GridLayout(2, true);
		layout.marginWidth = 0;
		buttonPanel.setLayout(layout);
		moveUpButton = new Button(buttonPanel, SWT.PUSH);
		moveUpButton.setText("Move Up");
		moveUpButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
		moveUpButton.addSelectionListener(new MoveUpListener(this));
		
		moveDownButton = new Button(buttonPanel, SWT.PUSH);
		moveDownButton.setText("Move Down");
		moveDownButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
		moveDownButton.addSelectionListener(new MoveDownListener(this));
		
		var removeBtn = new Button(shell, SWT.PUSH);
		removeBtn.setText("Remove Material");
		removeBtn.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		removeBtn.addSelectionListener(new RemoveMaterialLayerListener(this));
		materialCombo = new Combo(shell, SWT.BORDER | SWT.DROP_DOWN);
		materialCombo.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		var addButton = new Button(shell, SWT.PUSH);
		addButton.setText("Add Material");
		addButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		addButton.addSelectionListener(new AddMaterialLayerListener(this));
		
		var closeBtn = new Button(shell, SWT.PUSH);
		closeBtn.setText("Close");
		closeBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		closeBtn.addSelectionListener(new CloseListener(this));
		refresh();
	}
	
	final void moveUp() {
		var idx = layerList.getSelectionIndex();
		// Row 0 has nothing above it. The selection is set after refresh because refresh resets it
		// to the first row.
		if (idx > 0) {
			swapLayers(idx, idx - 1);
			refresh();
			layerList.select(idx - 1);
			updateButtons();
		}
	}
	
	final void moveDown() {
		var idx = layerList.getSelectionIndex();
		if (idx < layerList.getItemCount() - 1) {
			swapLayers(idx, idx + 1);
			refresh();
			layerList.select(idx + 1);
			updateButtons();
		}
	}
	
	/**
	 * Rows are mapped to LayerId elements and then to their positions among the construction's
	 * LayerId children. A layer with two materials gives two rows with the same LayerId, so
	 * swapping those rows leaves the order unchanged.
	 */
	private void swapLayers(int i, int j) {
		var layers = new ArrayList<>(construction.getChildren("LayerId", gbxmlNamespace));
		i = layers.indexOf(rowLayerIds.get(i));
		j = layers.indexOf(rowLayerIds.get(j));
		var layer1 = layers.get(i);
		var layer2 = layers.get(j);
		// Each LayerId is detached so it can be added again; addContent then appends the reordered
		// list after any other children of the construction.
		new ArrayList<>(layers).forEach(Element::detach);
		layers.set(i, layer2);
		layers.set(j, layer1);
		construction.addContent(layers);
	}
	
	/**
	 * With three rows and row 0 selected, Move Up is disabled (0 > 0 is false) and Move Down is
	 * enabled (0 < 2).
	 */
	final void updateButtons() {
		int idx = layerList.getSelectionIndex();
		moveUpButton.setEnabled(idx > 0);
		moveDownButton.setEnabled(idx < layerList.getItemCount() - 1);
	}
	
	/**
	 * The box starts with the text of the construction's child of that name, if the child exists.
	 */
	private Text addTextField(String labelText, String elementName, int style) {
		var label = new Label(shell, SWT.NONE);
		label.setText(labelText + ":");
		var text = new Text(shell, SWT.BORDER | style);
		text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		var value = construction.getChildText(elementName, gbxmlNamespace);
		if (value != null) {
			text.setText(value);
		}
		// Each edit writes through to the tree. Clearing the box removes the child rather than
		// leaving it empty, and typing into an empty box creates the child at the end of the
		// construction.
		text.addModifyListener(event -> {
			var newText = text.getText();
			if (newText.isEmpty()) {
				construction.removeChildren(elementName, gbxmlNamespace);
			} else {
				var elem = construction.getChild(elementName, gbxmlNamespace);
				if (elem == null) {
					elem = new Element(elementName, gbxmlNamespace);
					construction.addContent(elem);
				}
				elem.setText(newText);
			}
		});
		return text;
	}

	/**
	 * materials and rowLayerIds are cleared here because collectMaterials and the combo loop only
	 * append to them.
	 */
	private void refresh() {
		layerList.removeAll();
		materialCombo.removeAll();
		materials.clear();
		rowLayerIds.clear();
		for (var material : collectMaterials()) {
			layerList.add(material.getChildText("Name", gbxmlNamespace));
		}
		for (var material : CollectionUtils.sortBy(gbxmlRoot.getChildren("Material", gbxmlNamespace), m -> m.getChildText("Name", gbxmlNamespace))) {
			materialCombo.add(material.getChildText("Name", gbxmlNamespace));
			materials.add(material);
		}
		// Selects the first row so the move buttons reflect a selection; SWT ignores this when the
		// list is empty.
		layerList.select(0);
		updateButtons();
	}

	/**
	 * Adds one entry for each MaterialId that resolves, in LayerId then MaterialId order, and
	 * stores its LayerId at the same index of rowLayerIds. A missing layer or material yields no
	 * row.
	 */
	private java.util.List<Element> collectMaterials() {
		var materialList = new ArrayList<Element>();
		for (var layerId : construction.getChildren("LayerId", gbxmlNamespace)) {
			var layer = findLayer(layerId.getAttributeValue("layerIdRef"));
			if (layer != null) {
				for (var materialId : layer.getChildren("MaterialId", gbxmlNamespace)) {
					var material = findMaterial(materialId.getAttributeValue("materialIdRef"));
					if (material != null) {
						materialList.add(material);
						rowLayerIds.add(layerId);
					}
				}
			}
		}
		return materialList;
	}

	/**
	 * The new Layer holds only the chosen material, and its LayerId is appended, so the material
	 * becomes the last row. The id is one past the largest numeric suffix of ids like layer_N:
	 * with layer_3, layer_10 and layer_x present it is layer_11, and with none it is layer_1.
	 */
	final void addMaterial() {
		var materialIndex = materialCombo.getSelectionIndex();

		// -1 means no combo item is chosen, so text typed into the combo adds nothing.
		if (materialIndex >= 0) {
			var material = materials.get(materialIndex);
			if (material != null) {
				var materialId = material.getAttributeValue("id");
				var layers = gbxmlRoot.getChildren("Layer", gbxmlNamespace);
				var maxLayerId = 0;
				var prefix = "layer_";
				for (var layer : layers) {
					var id = layer.getAttributeValue("id");
					if (id.startsWith(prefix)) {
						var suffix = id.substring(prefix.length());
						if (suffix.matches("\\d+")) {
							var idNum = Integer.parseInt(suffix);
							maxLayerId = Math.max(maxLayerId, idNum);
						}
					}
				}
				var newId = prefix + (maxLayerId + 1);
				var newLayer = new Element("Layer", gbxmlNamespace).setAttribute("id", newId);
				newLayer.addContent(new Element("MaterialId", gbxmlNamespace).setAttribute("materialIdRef", materialId));
				construction.addContent(new Element("LayerId", gbxmlNamespace).setAttribute("layerIdRef", newId));
				gbxmlRoot.addContent(newLayer);
				refresh();
			}
		}
	}

	/**
	 * Removing the row's LayerId removes every row of that layer, not only the selected material.
	 */
	final void removeMaterial() {
		var idx = layerList.getSelectionIndex();
		if (idx >= 0) {
			var layerIdRef = rowLayerIds.get(idx).getAttributeValue("layerIdRef");
			// The reference is removed before the search below, so this construction's own LayerId
			// no longer counts as a use of the layer.
			construction.removeContent(rowLayerIds.get(idx));			
			// the layer is only deleted when no other construction still references it
			boolean found = gbxmlRoot.getChildren("Construction", gbxmlNamespace).stream()
				.anyMatch(other -> other.getChildren("LayerId", gbxmlNamespace).stream()
					.anyMatch(n -> n.getAttributeValue("layerIdRef").equals(layerIdRef)));
			if (!found) {
				var layer = findLayer(layerIdRef);
				if (layer != null) {
					gbxmlRoot.removeContent(layer);
				}
			}
			refresh();
		}
	}
	
	/**
	 * Returns null when no Layer has the id; collectMaterials then skips that LayerId.
	 */
	private Element findLayer(String layerId) {
		for (var layer : gbxmlRoot.getChildren("Layer", gbxmlNamespace)) {
			if (layer.getAttributeValue("id").equals(layerId)) {
				return layer;
			}
		}
		return null;
	}

	private Element findMaterial(String materialId) {
		for (var material : gbxmlRoot.getChildren("Material", gbxmlNamespace)) {
			if (material.getAttributeValue("id").equals(materialId)) {
				return material;
			}
		}
		return null;
	}

}
