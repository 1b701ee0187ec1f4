/*
 * Shows editable fields for the selected objects, in a scrolled three-column grid of label, field
 * and unit suffix. showObjects picks one field set from the type that all the objects share, or
 * from the first object when types are mixed. Each field set disposes the old widgets, creates
 * rows and fills them from the objects. It also attaches listeners that write an edit to every
 * object and then run editListeners. A value shared by all objects is shown as is, a differing one
 * as "[MULTIPLE]", which is never written back. model must be set first, since unit labels come
 * from it.
 */
package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public final class PropertyPanel {
    /**
     * Each runnable runs after a field edit has been written to the objects.
     */
    public List editListeners = new ArrayList<>();
    private final ScrolledComposite scroll;
    /**
     * Holds every field row; clearFields disposes its children.
     */
    private final Composite content;
    public BuildingModel model;
    /**
     * Objects last shown; emptied by clearFields and replaced at the end of showObjects.
     */
    private List lastObjects = new ArrayList<>();

    public PropertyPanel(Composite composite) {
        // Expanding both ways and setting a minimum size in resizeContent makes the vertical bar
        // appear only once the rows exceed the view.
        scroll = new ScrolledComposite(composite, SWT.BORDER | SWT.V_SCROLL);
        content = new Composite(scroll, SWT.NONE);
        scroll.setContent(content);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
    }

    /**
     * Must follow every rebuild of the rows: lays out and packs the content, then sets the scroll
     * minimum to its preferred size so scrolling reaches every row.
     */
    private void resizeContent() {
        content.layout();
        content.pack();
        scroll.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * The first type test that all objects pass wins, in this order; the lambdas cast to
     * Component, so every element must be one.
     */
    public final void showObjects(List list) {
        if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof Opening))
            addOpeningFields(CollectionUtils.map(list, component -> ((Opening) component)));
        else if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof BuildingBlock))
            addBlockFields(CollectionUtils.map(list, component -> ((BuildingBlock) component)));
        else if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof Mesh))
            addMeshFields(CollectionUtils.map(list, component -> ((Mesh) component)));
        else if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof Prism))
            addPrismFields(CollectionUtils.map(list, component -> ((Prism) component)));
        else if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof Polygon3D))
            addPolygonFields(CollectionUtils.map(list, component -> ((Polygon3D) component)));
        else if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof Line))
            addLineFields(CollectionUtils.map(list, component -> ((Line) component)));
        else if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof Skylight))
            addSolidFields(CollectionUtils.map(list, component -> ((Skylight) component)));
        else if (CollectionUtils.allMatch(list, component -> ((Component) component) instanceof Floor))
            addGroupFields(CollectionUtils.map(list, component -> ((Floor) component)));
        else {
            // Mixed selection: only the fields of the first object are shown
            Component first = (Component) list.get(0);

            // Rebuilds only when the first object differs from the objects last shown: after
            // showing [blockA] alone, a mixed selection [blockA, meshB] keeps blockA's existing
            // fields.
            if (!List.of(first).equals(lastObjects)) {
                if (first instanceof BuildingBlock block) {
                    addBlockFields(List.of(block));
                } else if (first instanceof Mesh mesh) {
                    addMeshFields(List.of(mesh));
                } else if (first instanceof Prism prism) {
                    addPrismFields(List.of(prism));
                } else if (first instanceof Polygon3D polygon) {
                    addPolygonFields(List.of(polygon));
                } else if (first instanceof Line line) {
                    addLineFields(List.of(line));
                } else if (first instanceof Skylight skylight) {
                    addSolidFields(List.of(skylight));
                } else if (first instanceof Floor floor) {
                    addGroupFields(List.of(floor));
                } else if (first instanceof Opening opening) {
                    addOpeningFields(List.of(opening));
                }

                lastObjects = List.of(first);
            }
        }

        // Records the full list, replacing the one-element list set just above.
        lastObjects = new ArrayList<>(list);
    }

    /**
     * Elements must be Handles; each edit replaces only the edited axis and keeps each object's
     * other two coordinates, e.g. typing 2 in X moves (1,5,0) to (2,5,0) and (3,7,1) to (2,7,1).
     */
    private void addTransformFields(List list) {
        Text xField = createTextField("X", model.getUnitLabel());
        Text yField = createTextField("Y", model.getUnitLabel());
        Text zField = createTextField("Z", model.getUnitLabel());
        bindText(xField, list, handle -> formatNumber(((Handle) handle).getLocation().getX()));
        bindText(yField, list, handle -> formatNumber(((Handle) handle).getLocation().getY()));
        bindText(zField, list, handle -> formatNumber(((Handle) handle).getLocation().getZ()));
        onTextEdit(xField, value -> list.forEach(handle -> ((Handle) handle).setLocation(new Vector3(parseNumber((String) value), ((Handle) handle).getLocation().getY(), ((Handle) handle).getLocation().getZ()))));
        onTextEdit(yField, value -> list.forEach(handle -> ((Handle) handle).setLocation(new Vector3(((Handle) handle).getLocation().getX(), parseNumber((String) value), ((Handle) handle).getLocation().getZ()))));
        onTextEdit(zField, value -> list.forEach(handle -> ((Handle) handle).setLocation(new Vector3(((Handle) handle).getLocation().getX(), ((Handle) handle).getLocation().getY(), parseNumber((String) value)))));
    }

    /**
     * Elements must be Rotatable; one typed angle, in degrees, is set on every object.
     */
    private void addRotationFields(List list) {
        Text rotXField = createTextField("Rot X", "°");
        Text rotYField = createTextField("Rot Y", "°");
        Text rotZField = createTextField("Rot Z", "°");
        bindText(rotXField, list, rotatable -> formatNumber(((Rotatable) rotatable).getRotationX()));
        bindText(rotYField, list, rotatable -> formatNumber(((Rotatable) rotatable).getRotationY()));
        bindText(rotZField, list, rotatable -> formatNumber(((Rotatable) rotatable).getRotationZ()));
        onTextEdit(rotXField, value -> list.forEach(rotatable -> ((Rotatable) rotatable).setRotationX(parseNumber((String) value))));
        onTextEdit(rotYField, value -> list.forEach(rotatable -> ((Rotatable) rotatable).setRotationY(parseNumber((String) value))));
        onTextEdit(rotZField, value -> list.forEach(rotatable -> ((Rotatable) rotatable).setRotationZ(parseNumber((String) value))));
    }

    /**
     * Row order follows creation order: Name, X, Y, Z, the three rotations, then Height.
     */
    private void addBlockFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Text nameField = createTextField("Name", "");
        addTransformFields(list);
        addRotationFields(list);
        Text heightField = createTextField("Height", model.getUnitLabel());
        bindText(nameField, list, (Function<BuildingBlock, String>) BuildingBlock::getName);
        bindText(heightField, list, block -> formatNumber(((BuildingBlock) block).height));
        onTextEdit(nameField, value -> list.forEach(block -> ((BuildingBlock) block).name = (String) value));
        // Height is written through setHeight.
        onTextEdit(heightField, value -> list.forEach(block -> ((BuildingBlock) block).setHeight(parseNumber((String) value))));
        resizeContent();
    }

    /**
     * Used for Skylight objects: Name, position and rotation rows only.
     */
    private void addSolidFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Text nameField = createTextField("Name", "");
        addTransformFields(list);
        addRotationFields(list);
        bindText(nameField, list, (Function<Skylight, String>) Skylight::getName);
        onTextEdit(nameField, value -> list.forEach(skylight -> ((Skylight) skylight).name = (String) value));
        resizeContent();
    }

    /**
     * Floors get the same rows as Skylights: Name, position and rotation.
     */
    private void addGroupFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Text nameField = createTextField("Name", "");
        addTransformFields(list);
        addRotationFields(list);
        bindText(nameField, list, (Function<Floor, String>) Floor::getName);
        onTextEdit(nameField, value -> list.forEach(floor -> ((Floor) floor).name = (String) value));
        resizeContent();
    }

    /**
     * Meshes get Name, position and rotation rows only.
     */
    private void addMeshFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Text nameField = createTextField("Name", "");
        addTransformFields(list);
        addRotationFields(list);
        bindText(nameField, list, (Function<Mesh, String>) Mesh::getName);
        onTextEdit(nameField, value -> list.forEach(mesh -> ((Mesh) mesh).name = (String) value));
        resizeContent();
    }

    private void addPrismFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Text nameField = createTextField("Name", "");
        addTransformFields(list);
        addRotationFields(list);
        Text heightField = createTextField("Height", model.getUnitLabel());
        bindText(nameField, list, (Function<Prism, String>) Prism::getName);
        bindText(heightField, list, prism -> formatNumber(((Prism) prism).height));
        onTextEdit(nameField, value -> list.forEach(prism -> ((Prism) prism).name = (String) value));
        // Unlike the block field, the prism height is assigned directly to the field.
        onTextEdit(heightField, value -> list.forEach(prism -> ((Prism) prism).height = parseNumber((String) value)));
        resizeContent();
    }

    private void addPolygonFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Text nameField = createTextField("Name", "");
        addTransformFields(list);
        addRotationFields(list);

        // The gbXML rows appear only when at least one polygon has a gbXML type, and they are
        // disabled, so they display values but cannot be edited.
        if (CollectionUtils.anyMatch(list, polygon -> ((Polygon3D) polygon).gbxmlType != null)) {
            Text idField = createTextField("gbXML Id", "");
            Text parentField = createTextField("gbXML Parent", "");
            Text typeField = createTextField("gbXML Type", "");
            Text constructionField = createTextField("gbXML Construction", "");
            Text windowTypeField = createTextField("gbXML WindowType", "");
            org.eclipse.swt.widgets.List spacesField = createListField("gbXML Spaces", "");
            bindText(idField, list, polygon -> (((Polygon3D) polygon).gbxmlId != null) ? (((Polygon3D) polygon).gbxmlId) : "");
            bindText(parentField, list, polygon -> (((Polygon3D) polygon).gbxmlParentSurface != null) ? (((Polygon3D) polygon).gbxmlParentSurface) : "");
            bindText(typeField, list, polygon -> (((Polygon3D) polygon).gbxmlType != null) ? (((Polygon3D) polygon).gbxmlType) : "");
            // The construction text comes from label, and the window type from notes.
            bindText(constructionField, list, polygon -> (((Polygon3D) polygon).label != null) ? (((Polygon3D) polygon).label) : "");
            bindText(windowTypeField, list, polygon -> (((Polygon3D) polygon).notes != null) ? (((Polygon3D) polygon).notes) : "");
            // The spaces of all polygons are merged with duplicates removed; a polygon with no
            // spaces adds nothing.
            String[] spaces = (String[]) CollectionUtils.distinct(CollectionUtils.flatMap(list, polygon -> (((Polygon3D) polygon).gbxmlSpaces != null) ? (((Polygon3D) polygon).gbxmlSpaces) : (List.of()))).toArray(new String[0]);
            spacesField.setItems(spaces);
            idField.setEnabled(false);
            parentField.setEnabled(false);
            typeField.setEnabled(false);
            constructionField.setEnabled(false);
            windowTypeField.setEnabled(false);
            spacesField.setEnabled(false);
        }

        bindText(nameField, list, (Function<Polygon3D, String>) Polygon3D::getName);
        onTextEdit(nameField, value -> list.forEach(polygon -> ((Polygon3D) polygon).name = (String) value));
        resizeContent();
    }

    /**
     * Lines get Name, position and rotation rows only.
     */
    private void addLineFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Text nameField = createTextField("Name", "");
        addTransformFields(list);
        addRotationFields(list);
        bindText(nameField, list, (Function<Line, String>) Line::getName);
        onTextEdit(nameField, value -> list.forEach(line -> ((Line) line).name = (String) value));
        resizeContent();
    }

    /**
     * Openings get no Name, position or rotation rows; Position is shown without a unit suffix.
     */
    private void addOpeningFields(List list) {
        clearFields();
        content.setLayout(new GridLayout(3, false));
        Combo typeField = createComboField("Type");
        Text positionField = createTextField("Position", "");
        Text widthField = createTextField("Width", model.getUnitLabel());
        Text startHeightField = createTextField("Start Height", model.getUnitLabel());
        Text heightField = createTextField("Height", model.getUnitLabel());
        // Items are set before binding so that bindCombo can put "[MULTIPLE]" ahead of them.
        typeField.setItems(new String[]{OpeningType.WINDOW.toString(), OpeningType.DOOR.toString()});
        bindCombo(typeField, list, opening -> ((Opening) opening).type.toString());
        bindText(positionField, list, opening -> formatNumber(((Opening) opening).position));
        bindText(widthField, list, opening -> formatNumber(((Opening) opening).width));
        bindText(startHeightField, list, opening -> formatNumber(((Opening) opening).startHeight));
        bindText(heightField, list, opening -> formatNumber(((Opening) opening).height));
        // The selected text is turned back into the enum with valueOf.
        onComboEdit(typeField, value -> list.forEach(opening -> ((Opening) opening).type = OpeningType.valueOf((String) value)));
        onTextEdit(positionField, value -> list.forEach(opening -> ((Opening) opening).position = parseNumber((String) value)));
        onTextEdit(widthField, value -> list.forEach(opening -> ((Opening) opening).width = parseNumber((String) value)));
        onTextEdit(startHeightField, value -> list.forEach(opening -> ((Opening) opening).startHeight = parseNumber((String) value)));
        onTextEdit(heightField, value -> list.forEach(opening -> ((Opening) opening).height = parseNumber((String) value)));
        resizeContent();
    }

    /**
     * Shows the first object's value if every object yields an equal string, otherwise
     * "[MULTIPLE]"; e.g. heights 3 and 3 show "3", while 3 and 4 show "[MULTIPLE]". An empty list
     * leaves the field blank, and the function must not return null.
     */
    private static void bindText(Text text, List list, Function function) {
        if (list.isEmpty()) return;
        String firstValue = ((String) function.apply(list.getFirst()));

        if (CollectionUtils.allMatch(list, element -> ((String) function.apply(element)).equals(firstValue)))
            text.setText(firstValue);
        else text.setText("[MULTIPLE]");
    }

    /**
     * Same rule as bindText, but a differing value first adds a "[MULTIPLE]" item, because a
     * read-only combo can only show text that is one of its items.
     */
    private static void bindCombo(Combo combo, List list, Function function) {
        if (list.isEmpty()) return;
        String firstValue = ((String) function.apply(list.getFirst()));

        if (CollectionUtils.allMatch(list, element -> ((String) function.apply(element)).equals(firstValue)))
            combo.setText(firstValue);
        else {
            addMultipleItem(combo);
            combo.setText("[MULTIPLE]");
        }
    }

    // Prepends the "[MULTIPLE]" entry once so the combo can display it
    private static void addMultipleItem(Combo combo) {
        // Returns early so that repeated calls add the entry only once.
        if (combo.getItem(0).equals("[MULTIPLE]")) return;
        String[] strings = new String[combo.getItems().length + 1];
        // Shifts the existing items down one slot so the placeholder sits at index 0.
        System.arraycopy(combo.getItems(), 0, strings, 1, combo.getItems().length);
        strings[0] = "[MULTIPLE]";
        combo.setItems(strings);
        combo.setItem(0, "[MULTIPLE]");
    }

    /**
     * Text that cannot be parsed, such as "abc", becomes 0.0, so a bad entry sets the value to
     * zero instead of failing.
     */
    private static double parseNumber(String string) {
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Shows up to three decimals with a dot in every locale, e.g. 2.0 gives "2" and 1.23456 gives
     * "1.235"; the dot is what parseNumber reads back.
     */
    private static String formatNumber(double number) {
        return new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);
    }

    /**
     * Commits on focus loss and on item selection, through listeners that skip "[MULTIPLE]".
     */
    private void onComboEdit(Combo combo, Consumer setter) {
        combo.addFocusListener(new ComboFocusListener(this, combo, setter));
        combo.addSelectionListener(new ComboSelectionListener(this, combo, setter));
    }

    /**
     * Commits on focus loss and when Enter is pressed, so a value is written even if the user
     * never leaves the field.
     */
    private void onTextEdit(Text text, Consumer setter) {
        text.addFocusListener(new TextFocusListener(this, text, setter));
        text.addSelectionListener(new TextSelectionListener(this, text, setter));
    }

    // Tab cycles focus through the enabled text and combo fields, wrapping around at either end
    private void handleTraverse(TraverseEvent event) {
        // Only Tab and Shift+Tab are taken over; setting doit to false stops the default
        // traversal.
        if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
            event.doit = false;

            // Labels and disabled fields, such as the gbXML rows, are left out of the cycle.
            List focusables = CollectionUtils.filter(Arrays.asList(content.getChildren()), child -> (((Control) child) instanceof Text || ((Control) child) instanceof Combo) && ((Control) child).getEnabled());
            Control focused = (Control) CollectionUtils.find(focusables, child -> ((Control) child).isFocusControl());

            int focusedIndex = focusables.indexOf(focused);

            if (focusedIndex >= 0) {
                // Adding the size before the modulo keeps the index positive: with three fields,
                // Shift+Tab from index 0 gives (0+3-1)%3 = 2, and Tab from index 2 gives (2+3+1)%3
                // = 0.
                Control control = (Control) focusables.get((focusedIndex + focusables.size() + (event.detail == SWT.TRAVERSE_TAB_NEXT ? 1 : -1)) % focusables.size());
                control.setFocus();

                // Selecting all the text lets typing replace the old value.
                if (control instanceof Text) {
                    ((Text) control).selectAll();
                }
            }
        }
    }

    /**
     * Each row adds three widgets, one each for the label, field and suffix columns of the grid;
     * only the field column grows.
     */
    private Text createTextField(String text, String suffix) {
        new Label(content, SWT.NONE).setText(text + ": ");
        Text field = new Text(content, SWT.BORDER);
        field.addTraverseListener(this::handleTraverse);
        new Label(content, SWT.NONE).setText(suffix);
        field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return field;
    }

    private Combo createComboField(String text) {
        new Label(content, SWT.NONE).setText(text + ": ");
        Combo comboField = new Combo(content, SWT.READ_ONLY);
        comboField.addTraverseListener(this::handleTraverse);
        comboField.select(0);
        // The empty label fills the suffix column so the following rows stay aligned.
        new Label(content, SWT.NONE);
        comboField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return comboField;
    }

    /**
     * The list gets no traverse listener, and handleTraverse skips it because it is neither Text
     * nor Combo.
     */
    private org.eclipse.swt.widgets.List createListField(String text, String suffix) {
        new Label(content, SWT.NONE).setText(text + ": ");
        org.eclipse.swt.widgets.List listField = new org.eclipse.swt.widgets.List(content, SWT.BORDER);
        new Label(content, SWT.NONE).setText(suffix);
        listField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return listField;
    }

    public final void clearFields() {
        // Disposes every row widget and forgets the shown objects, so the next showObjects
        // rebuilds even when the first object is the same.
        Arrays.stream(content.getChildren()).forEach(Widget::dispose);
        resizeContent();
        lastObjects = new ArrayList<>();
    }
}
