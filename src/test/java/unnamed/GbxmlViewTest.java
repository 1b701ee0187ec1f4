/*
 * Builds the main window's views on a plain shell and exports the default model to gbXML through
 * ModelEditor. It then drives the gbXML tab trees and the surface editor's combos with synthetic
 * events, and checks the tree labels, the model's document and the 3D view's selection. tabs
 * reaches the editor's private panel by reflection, and it is only called after exported has
 * filled the views. Each test makes and disposes its own shell.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class GbxmlViewTest {

    private static List<String> texts(TreeItem[] items) {
        // Joins the two columns with a space, so an empty second column leaves a trailing space,
        // as in "Space-1 ".
        return Arrays.stream(items).map(i -> i.getText(0) + " " + i.getText(1)).toList();
    }

    /**
     * Collects combos depth first in child order and does not search inside a Combo.
     */
    private static void combos(Control control, List<Combo> found) {
        if (control instanceof Combo combo) {
            found.add(combo);
        } else if (control instanceof Composite composite) {
            Arrays.stream(composite.getChildren()).forEach(c -> combos(c, found));
        }
    }

    // Builds the views of the window on the shell and exports the default model to gbXML
    private static ModelEditor exported(Shell shell, MainWindow window) throws Exception {
        BuildingModel model = DefaultModel.of(window);
        // The window's view fields are filled in on the test shell before the ModelEditor is
        // built, because the export results are read back from these views.
        window.statusLabel = new Label(shell, SWT.NONE);
        window.view3D = new SceneCanvas(shell);
        window.planView = new ModelCanvas(shell, new TaskRunner(), window.statusLabel);
        window.gbxmlView = new GbxmlEditor(shell, true);
        window.buildingTree = new SplitPanel(shell, true);
        ModelEditor editor = new ModelEditor(new TaskRunner(), window, model, new UndoHistory(model));
        editor.exportGbXml();
        return editor;
    }

    private static GbxmlTabPanel tabs(MainWindow window) throws Exception {
        // panel is private, so it is read by reflection and cast to GbxmlView to reach its tabs.
        Field panelField = GbxmlEditor.class.getDeclaredField("panel");
        panelField.setAccessible(true);
        return ((GbxmlView) panelField.get(window.gbxmlView)).tabs;
    }

    @Test
    void theGbXmlViewListsTheExportedSpaceAndSurfacesAndItsSurfaceEditorChangesTheDocument() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        MainWindow window = new MainWindow();
        BuildingModel model = DefaultModel.of(window);
        ModelEditor editor = exported(shell, window);
        GbxmlTabPanel tabs = tabs(window);
        // Surface ids follow the export order: slab, roof, then the four walls.
        List<String> surfaces = List.of("Surface-1 SlabOnGrade", "Surface-2 Roof", "Surface-3 ExteriorWall",
                "Surface-4 ExteriorWall", "Surface-5 ExteriorWall", "Surface-6 ExteriorWall");
        assertEquals(List.of("Space-1 "), texts(tabs.spaces.tree.getItems()));
        assertEquals(surfaces, texts(tabs.spaces.tree.getItem(0).getItems()));
        assertEquals(surfaces, texts(tabs.surfaces.tree.getItems()));
        // The 3D view selects all six surfaces after export.
        assertEquals(6, window.gbxmlView.surfaceView.selection.shapes.size());

        // select a wall in the Surfaces tab and make it an interior wall in the surface editor
        Tree tree = tabs.surfaces.tree;
        // Item 2 is Surface-3. setSelection sends no event, so the Selection event is fired to
        // open it in the surface editor.
        tree.setSelection(tree.getItem(2));
        tree.notifyListeners(SWT.Selection, new Event());
        List<Combo> combos = new ArrayList<>();
        combos(shell, combos);
        // The surface-type combo is found as the first combo, in traversal order, that shows
        // "ExteriorWall".
        Combo surfaceType = combos.stream().filter(c -> c.getText().equals("ExteriorWall")).findFirst().get();
        surfaceType.select(surfaceType.indexOf("InteriorWall"));
        surfaceType.notifyListeners(SWT.Selection, new Event());

        // The combo's change shows in the model's document and in the Surfaces tree label.
        Element wall = (Element) XmlUtils.selectNodes(model.document, "//gbxml:Surface[@id='Surface-3']").get(0);
        assertEquals("InteriorWall", wall.getAttributeValue("surfaceType"));
        assertEquals("Surface-3 InteriorWall", texts(tabs.surfaces.tree.getItems()).get(2));

        // hiding the interior walls takes that wall out of the 3D view, showing them brings it back
        editor.showInteriorWalls(false);
        // Surface-3 is now the only interior wall, so hiding interior walls takes the count from 6
        // to 5.
        assertEquals(5, window.gbxmlView.surfaceView.selection.shapes.size());
        editor.showInteriorWalls(true);
        assertEquals(6, window.gbxmlView.surfaceView.selection.shapes.size());

        // a construction and a window type that the definitions lack show as none
        Element other = (Element) XmlUtils.selectNodes(model.document, "//gbxml:Surface[@id='Surface-4']").get(0);
        // setAttribute returns the element, so both refs are set in one chain, to an id that no
        // definition has.
        other.setAttribute("constructionIdRef", "missing").setAttribute("windowTypeIdRef", "missing");
        tree.setSelection(tree.getItem(3));
        tree.notifyListeners(SWT.Selection, new Event());
        combos.clear();
        combos(shell, combos);
        // The type combo still reads ExteriorWall, and the next three combos read empty for the
        // unknown refs.
        assertEquals(List.of("ExteriorWall", "", "", ""), combos.stream().limit(4).map(Combo::getText).toList());
        shell.dispose();
    }

    @Test
    void aRightClickWithNothingSelectedOffersNoDeleteOfTheEarlierSelection() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        MainWindow window = new MainWindow();
        exported(shell, window);
        Tree tree = tabs(window).surfaces.tree;
        tree.setSelection(tree.getItem(5));
        // Item 5 is Surface-6; with it selected, MenuDetect builds a menu whose first item is
        // Delete.
        tree.notifyListeners(SWT.MenuDetect, new Event());
        assertEquals("Delete", tree.getMenu().getItem(0).getText());

        tree.deselectAll();
        // With nothing selected, MenuDetect leaves no menu, so no Delete can act on the earlier
        // Surface-6 selection.
        tree.notifyListeners(SWT.MenuDetect, new Event());
        assertNull(tree.getMenu());
        shell.dispose();
    }
}
