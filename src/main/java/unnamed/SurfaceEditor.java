/*
 * Builds a scrollable form for editing gbXML Surface and Opening elements picked by id: their
 * surface type, opening type, construction, window type and adjacent spaces. loadSelection finds
 * the matching elements, disposes the previous form and builds one row per property. Each row's
 * initial text is the shared value, a blank, or [MULTIPLE] when the selection disagrees. Each
 * combo is bound so that selecting an item or leaving the field writes the value onto every
 * selected element and then runs refreshTasks. The document must be set before loadSelection, and
 * definitions supplies the Construction and WindowType choices.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public final class SurfaceEditor {
    private static Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");
    /**
     * Values offered for surfaceType; the write-back accepts only values in this list, which keeps
     * the [MULTIPLE] and blank placeholders out of the document.
     */
    private static List<String> surfaceTypes = List.of("Air", "Ceiling", "EmbeddedColumn", "ExteriorWall", "ExposedFloor", "FreestandingColumn", "InteriorFloor", "InteriorWall", "RaisedFloor", "Roof", "Shade", "SlabOnGrade", "UndergroundCeiling", "UndergroundSlab", "UndergroundWall");
    private static List<String> openingTypes = List.of("Air", "FixedSkylight", "FixedWindow", "NonSlidingDoor", "OperableSkylight", "OperableWindow", "SlidingDoor");
    /**
     * Runnables run after each combo commit by the focus and selection listeners.
     */
    List refreshTasks = new ArrayList<>();
    private final ScrolledComposite scroller;
    private final Composite content;
    Document document;
    /**
     * Element whose Construction and WindowType children fill the construction and window type
     * choices; when null, only the placeholder items are offered.
     */
    Element definitions;

    public SurfaceEditor(Composite parent) {
        this.scroller = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
        this.content = new Composite(scroller, SWT.NONE);
        this.scroller.setContent(this.content);
        // Lets the content stretch to fill the viewport vertically; the minimum size set at the
        // end of loadSelection decides when the scrollbar appears.
        this.scroller.setExpandVertical(true);
    }

    public final void loadSelection(Set selectedIds) {
        // Without a document nothing is rebuilt, so the previous form stays on screen.
        if (this.document == null) {
            return;
        }

        List<Element> selected = new ArrayList<>();
        // Matches only Surfaces directly under a Campus and Openings directly under those
        // Surfaces; results follow document order, and each element is visited once, so it is
        // added at most once.
        Iterator campuses = this.document.getRootElement().getChildren("Campus", gbxmlNamespace).iterator();

        while (campuses.hasNext()) {
            for (Element surface : ((Element) campuses.next()).getChildren("Surface", gbxmlNamespace)) {
                if (selectedIds.contains(surface.getAttributeValue("id"))) {
                    selected.add(surface);
                }

                for (Element opening : surface.getChildren("Opening", gbxmlNamespace)) {
                    if (selectedIds.contains(opening.getAttributeValue("id"))) {
                        selected.add(opening);
                    }
                }
            }
        }

        // Disposes the previous form's widgets, so repeated calls replace the rows rather than
        // append to them.
        Arrays.stream(this.content.getChildren()).forEach(Widget::dispose);
        this.content.layout();
        this.content.setLayout(new GridLayout(3, false));
        // The two type sets drop null values, so elements lacking the attribute do not count: a
        // Surface with surfaceType ExteriorWall plus an Opening with openingType FixedWindow gives
        // one value in each set.
        HashSet surfaceTypeValues = new HashSet<>(CollectionUtils.nonNull(CollectionUtils.map(selected, element -> element.getAttributeValue("surfaceType"))));
        HashSet openingTypeValues = new HashSet<>(CollectionUtils.nonNull(CollectionUtils.map(selected, element -> element.getAttributeValue("openingType"))));
        // These two sets keep null, so a missing reference counts as its own value: one element
        // with constructionIdRef c1 and one without gives {c1, null}, size 2, which is shown as
        // [MULTIPLE].
        HashSet constructionIds = new HashSet<>(CollectionUtils.map(selected, element -> element.getAttributeValue("constructionIdRef")));
        HashSet windowTypeIds = new HashSet<>(CollectionUtils.map(selected, element -> element.getAttributeValue("windowTypeIdRef")));
        // Each row fills the three grid columns: a label, the field, then an empty label as
        // filler.
        Combo surfaceTypeCombo = this.addComboRow("Surface Type");
        Combo openingTypeCombo = this.addComboRow("Opening Type");
        DataCombo constructionCombo = this.addDataComboRow("Construction");
        DataCombo windowTypeCombo = this.addDataComboRow("Window Type");
        Label spacesLabel;
        (spacesLabel = new Label(this.content, SWT.NONE)).setText("Spaces: ");
        spacesLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        org.eclipse.swt.widgets.List spaceList = new org.eclipse.swt.widgets.List(this.content, SWT.BORDER);
        new Label(this.content, SWT.NONE);
        spaceList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        LinkedHashSet<String> adjacentSpaceIds = new LinkedHashSet<>();
        // Union of the adjacent space ids of all selected elements, deduplicated and kept in
        // first-seen order.
        selected.forEach(element -> adjacentSpaceIds.addAll(getAdjacentSpaceIds(element)));
        (new ArrayList<>(adjacentSpaceIds)).forEach(spaceList::add);
        GridLayout spaceButtonsLayout;
        (spaceButtonsLayout = new GridLayout(2, false)).marginWidth = 0;
        Composite spaceButtons;
        (spaceButtons = new Composite(this.content, SWT.NONE)).setLayout(spaceButtonsLayout);
        GridData spaceButtonsData;
        (spaceButtonsData = new GridData(SWT.FILL, SWT.FILL, true, false)).horizontalSpan = 2;
        spaceButtons.setLayoutData(spaceButtonsData);
        Button removeButton = new Button(spaceButtons, SWT.NONE);
        GridData removeButtonData;
        (removeButtonData = new GridData(SWT.FILL, SWT.FILL, true, false)).horizontalSpan = 2;
        removeButton.setLayoutData(removeButtonData);
        removeButton.setText("Remove Space");
        Combo spaceCombo = new Combo(spaceButtons, SWT.NONE);
        spaceCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Choices come only from the Space children of the first Building under the first Campus,
        // since getChild returns the first match.
        CollectionUtils.map(this.document.getRootElement().getChild("Campus", gbxmlNamespace).getChild("Building", gbxmlNamespace).getChildren("Space", gbxmlNamespace), element -> element.getAttributeValue("id")).forEach(spaceCombo::add);
        Button addButton;
        (addButton = new Button(spaceButtons, SWT.NONE)).setText("Add Space");
        // Add is enabled by either selecting or typing a space id; Remove follows the list
        // selection.
        spaceCombo.addSelectionListener(new ComboButtonEnabler(addButton, spaceCombo));
        spaceCombo.addModifyListener(new ComboTextListener(addButton, spaceCombo));
        spaceList.addSelectionListener(new ListButtonEnabler(removeButton, spaceList));
        // Adding is possible only when at least one selected element is a Surface.
        spaceCombo.setEnabled(CollectionUtils.anyMatch(selected, element -> element.getName().equals("Surface")));
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        addButton.addSelectionListener(new AddSpaceListener(this, spaceCombo, selected));
        removeButton.addSelectionListener(new RemoveSpaceListener(this, spaceList, selected));
        // Placeholders go first so they sit above the fixed type list; with exactly one shared
        // value no placeholder is added, and that value is chosen from the list.
        if (surfaceTypeValues.size() > 1) {
            surfaceTypeCombo.add("[MULTIPLE]");
        } else if (surfaceTypeValues.size() == 0) {
            surfaceTypeCombo.add("");
        }

        if (openingTypeValues.size() > 1) {
            openingTypeCombo.add("[MULTIPLE]");
        } else if (openingTypeValues.size() == 0) {
            openingTypeCombo.add("");
        }

        // The blank entry is always first and carries null data; [MULTIPLE] is added only when the
        // references differ.
        constructionCombo.addItem("", null);
        if (constructionIds.size() > 1) {
            constructionCombo.addItem("[MULTIPLE]", null);
        }

        windowTypeCombo.addItem("", null);
        if (windowTypeIds.size() > 1) {
            windowTypeCombo.addItem("[MULTIPLE]", null);
        }

        surfaceTypes.forEach(surfaceTypeCombo::add);
        openingTypes.forEach(openingTypeCombo::add);
        if (this.definitions != null) {
            List<Element> constructions;
            // Sorted by the text the user sees, which is the Name child or, failing that, the id.
            Collections.sort(constructions = new ArrayList<>(this.definitions.getChildren("Construction", gbxmlNamespace)), Comparator.comparing(SurfaceEditor::getDisplayName));

            for (Element construction : constructions) {
                constructionCombo.addItem(getDisplayName(construction), construction);
            }

            List<Element> windowTypes;
            Collections.sort(windowTypes = new ArrayList<>(this.definitions.getChildren("WindowType", gbxmlNamespace)), Comparator.comparing(SurfaceEditor::getDisplayName));

            for (Element windowType : windowTypes) {
                windowTypeCombo.addItem(getDisplayName(windowType), windowType);
            }
        }

        if (surfaceTypeValues.size() > 1) {
            surfaceTypeCombo.setText("[MULTIPLE]");
        } else if (surfaceTypeValues.size() == 1) {
            surfaceTypeCombo.setText((String) surfaceTypeValues.iterator().next());
        } else {
            surfaceTypeCombo.setText("");
            // No selected element carries a surfaceType attribute, so the field is shown blank and
            // locked.
            surfaceTypeCombo.setEnabled(false);
        }

        if (openingTypeValues.size() > 1) {
            openingTypeCombo.setText("[MULTIPLE]");
        } else if (openingTypeValues.size() == 1) {
            openingTypeCombo.setText((String) openingTypeValues.iterator().next());
        } else {
            openingTypeCombo.setText("");
            openingTypeCombo.setEnabled(false);
        }

        String singleId;
        if (constructionIds.size() > 1) {
            constructionCombo.setText("[MULTIPLE]");
        } else if (constructionIds.size() == 1 && (singleId = (String) constructionIds.iterator().next()) != null) {
            Object foundConstruction;
            // Linear search of the definitions for the Construction whose id matches; the labeled
            // block breaks out on a match and otherwise falls through to null.
            findConstruction:
            {
                if (singleId != null && this.definitions != null) {
                    Iterator constructionIterator = this.definitions.getChildren("Construction", gbxmlNamespace).iterator();

                    while (constructionIterator.hasNext()) {
                        Element candidate;
                        if ((candidate = (Element) constructionIterator.next()).getAttributeValue("id").equals(singleId)) {
                            foundConstruction = candidate;
                            break findConstruction;
                        }
                    }
                }

                foundConstruction = null;
            }

            Element construction = (Element) foundConstruction;
            // An id with no matching definition is shown as blank.
            constructionCombo.setText(construction == null ? "" : getDisplayName(construction));
        } else {
            constructionCombo.setText("");
        }

        if (windowTypeIds.size() > 1) {
            windowTypeCombo.setText("[MULTIPLE]");
        } else if (windowTypeIds.size() == 1 && (singleId = (String) windowTypeIds.iterator().next()) != null) {
            Object foundWindowType;
            // Same lookup as for constructions, over the WindowType definitions.
            findWindowType:
            {
                if (singleId != null && this.definitions != null) {
                    Iterator windowTypeIterator = this.definitions.getChildren("WindowType", gbxmlNamespace).iterator();

                    while (windowTypeIterator.hasNext()) {
                        Element candidate;
                        if ((candidate = (Element) windowTypeIterator.next()).getAttributeValue("id").equals(singleId)) {
                            foundWindowType = candidate;
                            break findWindowType;
                        }
                    }
                }

                foundWindowType = null;
            }

            Element windowType = (Element) foundWindowType;
            windowTypeCombo.setText(windowType == null ? "" : getDisplayName(windowType));
        } else {
            windowTypeCombo.setText("");
        }

        bindCombo(surfaceTypeCombo, (Consumer<String>) value -> {
            selected.forEach(element -> {
                // Writes only onto elements that already carry surfaceType, and only values from
                // surfaceTypes, so Openings are untouched and choosing [MULTIPLE] or blank changes
                // nothing.
                if (element.getAttribute("surfaceType") != null && surfaceTypes.contains(value)) {
                    element.setAttribute("surfaceType", value);
                }

            });
        });
        bindCombo(openingTypeCombo, (Consumer<String>) value -> {
            selected.forEach(element -> {
                // Same guard for openingType, which leaves Surfaces untouched.
                if (element.getAttribute("openingType") != null && openingTypes.contains(value)) {
                    element.setAttribute("openingType", value);
                }

            });
        });
        bindCombo(constructionCombo.combo, (Consumer<String>) value -> {
            selected.forEach(element -> {
                // Blank removes the reference from every selected element, [MULTIPLE] leaves each
                // one as it is, and any other text stores the id of the Construction held as data
                // by the selected item.
                if (value.isBlank()) {
                    element.removeAttribute("constructionIdRef");
                } else if (!value.equals("[MULTIPLE]")) {
                    element.setAttribute("constructionIdRef", ((Element) constructionCombo.getSelectedData()).getAttributeValue("id"));
                }

            });
        });
        bindCombo(windowTypeCombo.combo, (Consumer<String>) value -> {
            selected.forEach(element -> {
                // Same rules for window type references.
                if (value.isBlank()) {
                    element.removeAttribute("windowTypeIdRef");
                } else if (!value.equals("[MULTIPLE]")) {
                    element.setAttribute("windowTypeIdRef", ((Element) windowTypeCombo.getSelectedData()).getAttributeValue("id"));
                }

            });
        });
        this.content.layout();
        this.content.pack();
        // Measures the full content after layout, so the scroller shows a vertical bar when the
        // form is taller than the viewport.
        this.scroller.setMinSize(this.content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Appends an AdjacentSpaceId with the given spaceIdRef to each Surface that lacks it; Openings
     * and Surfaces already listing the space are skipped, so repeated adds create no duplicates.
     */
    static void addAdjacentSpace(List surfaces, String spaceId) {
        for (Element element : (List<Element>) surfaces) {
            if (element.getName().equals("Surface") && !getAdjacentSpaceIds(element).contains(spaceId)) {
                Element adjacentSpace;
                (adjacentSpace = new Element("AdjacentSpaceId", gbxmlNamespace)).setAttribute("spaceIdRef", spaceId);
                element.addContent(adjacentSpace);
            }
        }
    }

    /**
     * Removes every AdjacentSpaceId whose spaceIdRef is in spaceIds from each given element,
     * Surfaces and Openings alike.
     */
    static void removeAdjacentSpaces(List surfaces, List spaceIds) {
        for (Element element : (List<Element>) surfaces) {
            // Loops over a copy because JDOM's getChildren list is live, and removing from it
            // during iteration would disturb the loop.
            for (Element adjacentSpace : new ArrayList<>(element.getChildren("AdjacentSpaceId", gbxmlNamespace))) {
                if (spaceIds.contains(adjacentSpace.getAttributeValue("spaceIdRef"))) {
                    adjacentSpace.getParent().removeContent(adjacentSpace);
                }
            }
        }
    }

    private static List getAdjacentSpaceIds(Element element) {
        return CollectionUtils.map(element.getChildren("AdjacentSpaceId", gbxmlNamespace), adjacentSpace -> adjacentSpace.getAttributeValue("spaceIdRef"));
    }

    /**
     * Uses the Name child's text when present, else the id attribute; it both sorts the choices
     * and supplies the text shown for the current reference.
     */
    private static String getDisplayName(Element element) {
        String name;
        return (name = element.getChildText("Name", gbxmlNamespace)) == null ? element.getAttributeValue("id") : name;
    }

    /**
     * Picking an item and then leaving the field commits the same text twice; the write-backs set
     * the same attributes each time.
     */
    private void bindCombo(Combo combo, Consumer consumer) {
        combo.addFocusListener(new SurfaceComboFocusListener(this, consumer, combo));
        combo.addSelectionListener(new SurfaceComboSelectionListener(this, consumer, combo));
    }

    private Combo addComboRow(String label) {
        new Label(this.content, SWT.NONE).setText(label + ": ");
        Combo combo = new Combo(this.content, SWT.READ_ONLY);
        new Label(this.content, SWT.NONE);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return combo;
    }

    private DataCombo addDataComboRow(String label) {
        new Label(this.content, SWT.NONE).setText(label + ": ");
        DataCombo dataCombo = new DataCombo(this.content);
        new Label(this.content, SWT.NONE);
        dataCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return dataCombo;
    }
}
