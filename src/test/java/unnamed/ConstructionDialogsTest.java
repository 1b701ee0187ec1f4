/*
 * Drives the construction and material dialogs with no user by finding SWT widgets in the shells
 * of the default display and firing Selection events at them, then checks both the gbXML library
 * element and the tables. Each test gets a fresh library from a new BuildingModel and a
 * ConstructionsDialog over it. closeShells disposes every shell after each test, so finding a
 * shell by its title cannot return one left over from an earlier test. The helpers search the
 * widget tree each time they are called, so they see dialogs opened by earlier clicks; click fails
 * the test on a disabled button. The Help test instead runs the event loop until the browser
 * reports that loading has finished.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConstructionDialogsTest {
    /**
     * Child lookups on the library pass this namespace, so they match only elements in the gbXML
     * schema namespace.
     */
    private static final Namespace ns = Namespace.getNamespace("http://www.gbxml.org/schema");
    /**
     * All widgets live on this display, and shell() searches only its shells.
     */
    private final Display display = Display.getDefault();
    private final Element library = new BuildingModel().library;
    private final ConstructionsDialog editor = new ConstructionsDialog(library);

    @AfterEach
    void closeShells() {
        // Disposes the library, construction and Help shells as well as the editor, so no stale
        // shell with the same title remains.
        Arrays.stream(display.getShells()).forEach(Shell::dispose);
    }

    @Test
    void addsConstructionFromLibraryWithLayersAndMaterials_andRemovesIt() {
        // Tab 0 picks the first "Add from Library" button. The asserts below show that adding a
        // construction also copies its four layers and their materials into the library.
        addFromLibrary(0, "Construction Library", "External Wall - Brick Cavity");
        var construction = library.getChild("Construction", ns);
        assertEquals("nrm_con_1", construction.getAttributeValue("id"));
        assertEquals(4, construction.getChildren("LayerId", ns).size());
        assertEquals(4, library.getChildren("Layer", ns).size());
        assertEquals("Brick 102mm", library.getChild("Material", ns).getChildText("Name", ns));
        // The first table lists constructions and the second lists materials, with four rows here,
        // one for each material of the added layers.
        var tables = controls(editor.shell, Table.class);
        assertEquals(1, tables.get(0).getItemCount());
        assertEquals(4, tables.get(1).getItemCount());

        select(tables.get(0), 0);
        // Index 0 is the first "Remove" button in widget order; after the click, no Construction
        // child is left.
        click(button(editor.shell, "Remove", 0));
        assertTrue(library.getChildren("Construction", ns).isEmpty());
        assertEquals(0, tables.get(0).getItemCount());
    }

    @Test
    void moveUpAndDownReorderTheLayers() {
        addFromLibrary(0, "Construction Library", "Pitched Roof - Insulated");
        select(controls(editor.shell, Table.class).get(0), 0);
        click(button(editor.shell, "Edit Construction", 0));
        var constructionShell = shell("Construction");
        var layers = controls(constructionShell, org.eclipse.swt.widgets.List.class).get(0);
        // No row was selected by the test, yet Move Down below acts on row 0, so the list is
        // expected to open with its first row selected.
        assertEquals(List.of("Clay Tile 25mm", "Mineral Wool 200mm", "Plasterboard 12.5mm"), List.of(layers.getItems()));

        click(button(constructionShell, "Move Down", 0));
        assertEquals(List.of("Mineral Wool 200mm", "Clay Tile 25mm", "Plasterboard 12.5mm"), List.of(layers.getItems()));
        // The LayerId refs follow the list: swapping rows 0 and 1 turns nrm_lay_5, 6, 7 into 6, 5,
        // 7.
        assertEquals(List.of("nrm_lay_6", "nrm_lay_5", "nrm_lay_7"), layerRefs(library.getChild("Construction", ns)));
        // Only the list's own select is called, with no Selection event, and Move Up still acts on
        // row 2: 6, 5, 7 becomes 6, 7, 5, and the selection follows the moved layer to index 1.
        layers.select(2);
        click(button(constructionShell, "Move Up", 0));
        assertEquals(List.of("nrm_lay_6", "nrm_lay_7", "nrm_lay_5"), layerRefs(library.getChild("Construction", ns)));
        assertEquals(1, layers.getSelectionIndex());
    }

    @Test
    void rowsOfALayerWithTwoMaterialsRemoveAndMoveThatLayer() {
        addFromLibrary(0, "Construction Library", "Pitched Roof - Insulated");
        var layers = library.getChildren("Layer", ns);
        // Gives the first Layer a second MaterialId, copied from the second Layer, so the list
        // shows one row per material: four rows for three layers.
        layers.get(0).addContent(layers.get(1).getChild("MaterialId", ns).clone());
        select(controls(editor.shell, Table.class).get(0), 0);
        click(button(editor.shell, "Edit Construction", 0));
        var constructionShell = shell("Construction");
        var rows = controls(constructionShell, org.eclipse.swt.widgets.List.class).get(0);
        assertEquals(List.of("Clay Tile 25mm", "Mineral Wool 200mm", "Mineral Wool 200mm", "Plasterboard 12.5mm"), List.of(rows.getItems()));

        rows.select(3);
        // Row 3 is the only row of nrm_lay_7, so that whole layer leaves the construction.
        click(button(constructionShell, "Remove Material", 0));
        assertEquals(List.of("nrm_lay_5", "nrm_lay_6"), layerRefs(library.getChild("Construction", ns)));
        rows.select(2);
        // Fires the event so the dialog picks up row 2, the row of nrm_lay_6. Move Up then puts
        // that layer before nrm_lay_5, which fills rows 0 and 1.
        rows.notifyListeners(SWT.Selection, new Event());
        click(button(constructionShell, "Move Up", 0));
        assertEquals(List.of("nrm_lay_6", "nrm_lay_5"), layerRefs(library.getChild("Construction", ns)));
    }

    @Test
    void theConstructionsTableShowsAnEditOnceTheEditorCloses() {
        addFromLibrary(0, "Construction Library", "Pitched Roof - Insulated");
        var table = controls(editor.shell, Table.class).get(0);
        select(table, 0);
        click(button(editor.shell, "Edit Construction", 0));
        var constructionShell = shell("Construction");
        // The first Text in the construction shell holds the name; the constructions table shows
        // the new name only after Close.
        controls(constructionShell, Text.class).get(0).setText("Roof B");
        click(button(constructionShell, "Close", 0));
        assertEquals("Roof B", table.getItem(0).getText(0));
    }

    @Test
    void materialLibraryAddsAMaterial() {
        // Tab 1 is the second "Add from Library" button, and it opens the shell titled "Material
        // Library". The id and the conductivity are checked on the copy added to the library.
        addFromLibrary(1, "Material Library", "PIR Board 100mm");
        var material = library.getChild("Material", ns);
        assertEquals("nrm_mat_9", material.getAttributeValue("id"));
        assertEquals("0.022", material.getChildText("Conductivity", ns));
        assertEquals("PIR Board 100mm", controls(editor.shell, Table.class).get(1).getItem(0).getText(0));
    }

    @Test
    void tutorialRendersMarkdownHeadings() {
        HelpDialogs.showTutorial();
        var browser = controls(shell("Help"), Browser.class).get(0);
        // The anonymous listener can only capture effectively final locals, so the flag is kept in
        // a one-element array.
        var loaded = new boolean[1];
        browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                loaded[0] = true;
            }
        });
        // Runs the event loop for up to 20 seconds, sleeping whenever readAndDispatch finds no
        // event. The browser can only load while events are dispatched on this thread; on timeout
        // the asserts below still run.
        for (long end = System.currentTimeMillis() + 20_000; !loaded[0] && System.currentTimeMillis() < end;) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // evaluate runs the script in the page and returns its value. The h2 texts are joined with
        // the default comma separator.
        assertEquals("gModeller2 Tutorial", browser.evaluate("return document.querySelector('h1').textContent;"));
        assertEquals("Logging in,The window,Tools,Menus",
                browser.evaluate("return Array.from(document.querySelectorAll('h2'), h => h.textContent).join();"));
    }

    // Opens the library of the given tab, picks the named row and adds it
    private void addFromLibrary(int tab, String title, String name) {
        // tab chooses among the buttons named "Add from Library" by their position in widget
        // order.
        click(button(editor.shell, "Add from Library", tab));
        var libraryShell = shell(title);
        var table = controls(libraryShell, Table.class).get(0);
        // Finds the row whose first column equals name and selects it with a Selection event.
        select(table, Arrays.asList(table.getItems()).stream().map(i -> i.getText(0)).toList().indexOf(name));
        // Confirms the choice with the first Button of the library shell.
        click(controls(libraryShell, Button.class).get(0));
    }

    private List<String> layerRefs(Element construction) {
        // Returns the construction's LayerId refs in document order, which is the layer order the
        // tests compare.
        return construction.getChildren("LayerId", ns).stream().map(e -> e.getAttributeValue("layerIdRef")).toList();
    }

    private Shell shell(String title) {
        // Picks the first shell whose title matches exactly; orElseThrow fails the test when no
        // such shell is open.
        return Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().orElseThrow();
    }

    private static void select(Table table, int index) {
        // A programmatic setSelection sends no Selection event, so the event is fired by hand to
        // act like a user's pick.
        table.setSelection(index);
        table.notifyListeners(SWT.Selection, new Event());
    }

    private static void click(Button button) {
        // notifyListeners would run the listeners even on a disabled button, so the enabled check
        // is asserted first, with the button text as the message.
        assertTrue(button.isEnabled(), button.getText());
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static Button button(Composite parent, String text, int index) {
        // index counts only the buttons with this exact text, in controls() order; too few of them
        // throws IndexOutOfBoundsException.
        return controls(parent, Button.class).stream().filter(b -> text.equals(b.getText())).toList().get(index);
    }

    /**
     * Searches depth first and lists each child before its descendants, in getChildren order. A
     * Composite of the wanted type is added and then searched as well.
     */
    private static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
        var result = new ArrayList<T>();
        for (var child : parent.getChildren()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                result.addAll(controls(composite, type));
            }
        }
        return result;
    }
}
