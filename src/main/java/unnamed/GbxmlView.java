/*
 * Builds a surface editor, optionally with a tab panel above it in a vertical split, and passes
 * the same document, selection and maps on to both. When tabs exist, a selection made in them is
 * loaded into the editor. The map setters rebuild the tab trees and do nothing without tabs.
 */
package unnamed;

import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

final class GbxmlView {
	static {
		Namespace.getNamespace("http://www.gbxml.org/schema");
	}

  final GbxmlTabPanel tabs;
	final SurfaceEditor detail;
	private Document document;

	public GbxmlView(Composite parent, boolean hasTabs) {
		if (!hasTabs) {
			tabs = null;
			detail = new SurfaceEditor(parent);
		} else {
			SashForm split = new SashForm(parent, SWT.VERTICAL);
			tabs = new GbxmlTabPanel(split);
			detail = new SurfaceEditor(split);
			tabs.addSelectionListener(new Consumer() {
				public void accept(Object ids) {
					detail.loadSelection((java.util.Set)ids);
				}
			});
			// The tab panel is added first, so it sits on top with 55 of 100 parts of the height
			// and the editor gets 45.
			split.setWeights(new int[]{55, 45});
		}
	}

	public final void applySelection(java.util.Set ids) {
		if (tabs != null) {
			tabs.setSelectedIds(ids);
		}
		detail.loadSelection(ids);
	}

	public final void setDocument(Document document) {
		this.document = document;
		// The editor and tabs read the document from their own fields, so each new document must
		// be set on all of them.
		detail.document = document;
		if (tabs != null) tabs.document = document;
	}

	public final void setDetailElement(Element definitions) {
		detail.definitions = definitions;
	}

	public final void setAdjacencyMap(Map adjacencyMap) {
		if (tabs != null) {
			tabs.adjacencyMap = adjacencyMap;
			tabs.rebuildTrees();
		}
	}

	public final void setOpeningMap(Map openingMap) {
		if (tabs != null) { tabs.openingMap = openingMap;
			tabs.rebuildTrees();
		}
	}
}
