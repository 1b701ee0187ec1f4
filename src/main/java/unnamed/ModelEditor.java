/*
 * Keeps one building model in step across a 3D scene view, a plan view, a gbXML view and a
 * tree/property split panel. The constructor hands the shared model and undo history to those
 * views and registers listeners so a selection made in one view is pushed to the others.
 * recordState is the common path after an edit: it reloads the scene, tree, gbXML view and plan
 * view from the model, takes an undo snapshot, and re-applies the selection it read before
 * reloading. Tool methods swap the scene's overlays or the plan view's active tool, while the
 * clipboard, export and visibility methods act on the current scene selection.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class ModelEditor {

    public final SceneCanvas view;
    final ModelCanvas planView;
    final GbxmlEditor gbxmlView;
    final SplitPanel buildingTree;
    private final Label statusLabel;

    public final BuildingModel model;
    public final TaskRunner eventHub;
    final UndoHistory history;

    final MainWindow mainWindow;
    private final SceneSelectTool selectTool;
    private final OrbitTool orbitTool;
    private final SketchBlockTool blockPolygonTool;
    private final SketchPrismTool prismTool;
    private final SketchPolygonTool polygonTool;
    private final RectanglePolygonTool rectangleTool;
    private final RectangleBlockTool blockRectangleTool;
    private final SegmentTool lineTool;
    private final MoveSelectionTool moveTool;
    final MoveVertexTool moveVertexTool;
    final MoveFaceTool moveFaceTool;
    private final BoxScaleTool scaleTool;
    private final RotateTool rotateTool;

    /**
     * Holds the objects built by the copy constructors or duplicate() at cut or copy time; paste
     * duplicates each entry again, so the same clipboard contents can be pasted more than once.
     */
    private final Set clipboard = new HashSet();

    /**
     * The model and history are handed to the views before the final recordState, so its first
     * reload and snapshot act on this model; the select tool is installed only after that first
     * load.
     */
    public ModelEditor(TaskRunner eventHub, MainWindow mainWindow, BuildingModel model, UndoHistory history) {
        this.eventHub = eventHub;
        this.mainWindow = mainWindow;
        this.view = mainWindow.view3D;
        this.planView = mainWindow.planView;
        this.gbxmlView = mainWindow.gbxmlView;
        this.buildingTree = mainWindow.buildingTree;
        this.statusLabel = mainWindow.statusLabel;

        this.model = model;
        this.history = history;

        this.selectTool = new SceneSelectTool(this);
        this.orbitTool = new OrbitTool(this);
        this.blockPolygonTool = new SketchBlockTool(this);
        this.prismTool = new SketchPrismTool(this);
        this.polygonTool = new SketchPolygonTool(this);
        this.rectangleTool = new RectanglePolygonTool(this);
        this.blockRectangleTool = new RectangleBlockTool(this);
        this.lineTool = new SegmentTool(this);
        this.moveTool = new MoveSelectionTool(this);
        this.moveVertexTool = new MoveVertexTool(this);
        this.moveFaceTool = new MoveFaceTool(this);
        this.scaleTool = new BoxScaleTool(this);
        this.rotateTool = new RotateTool(this);

        this.buildingTree.model = this.model;
        this.buildingTree.propertyPanel.model = this.model;
        // The tree panel may be null, and every use of it in this constructor is guarded, so the
        // editor still works with only the property panel.
        if (this.buildingTree.treePanel != null) this.buildingTree.treePanel.model = this.model;

        this.gbxmlView.history = this.history;

        if (buildingTree.treePanel != null) {
            // A scene shape becomes selected when any of its members is among the tree's selected
            // objects; the same set then goes to the plan view and the gbXML filter, and the tree
            // itself is not updated here.
            buildingTree.treePanel.addSelectionListener(() -> {
                Set selected = buildingTree.treePanel.getSelectedObjects();
                for (Shape loop : view.selection.shapes) {
                    loop.selected = containsAny(selected, loop.members);
                }
                view.redraw();

                planView.setSelectedItems(selected);
                gbxmlView.applyFilter(selected);
            });
        }
        // The same listener is registered on both the tree panel and the property panel
        Runnable onTreeChange = () -> recordState();
        if (buildingTree.treePanel != null) {
            buildingTree.treePanel.editListeners.add(onTreeChange);
        }
        buildingTree.propertyPanel.editListeners.add(onTreeChange);

        // A plan-view selection is pushed to the scene and the tree; the gbXML view is not updated
        // from this path.
        planView.listeners.add(() -> {
            Set<Object> selected = planView.copySelection();
            for (Shape loop : view.selection.shapes) {
                loop.selected = containsAny(selected, loop.members);
            }
            view.redraw();

            buildingTree.setSelection(selected);
        });

        // The selection is read back from the scene shapes through selectedItems, so only
        // Component members reach the tree and plan view.
        eventHub.addSelectionListener(() -> {
            Set selected = this.selectedItems();
            buildingTree.setSelection(selected);
            planView.setSelectedItems(selected);
        });

        // The menu is rebuilt on each request from the current selection, and its callback records
        // state after a menu action changes the model.
        this.view.onMenuDetect(() -> {
            new SolidContextMenu(model).buildMenu(this.view, selectedItems(), () -> recordState());
        });

        // The gbXML view reports a List, which is copied into a HashSet because the tree takes a
        // set.
        gbxmlView.listeners.add((Consumer<List>) selected -> {
            for (Shape loop : view.selection.shapes) {
                loop.selected = containsAny(selected, loop.members);
            }
            view.redraw();
            buildingTree.setSelection(new HashSet(selected));
        });

        // The first call fills every view from the model and takes the first snapshot, unless the
        // newest history entry already holds the same bytes.
        recordState();
        useSelectTool();

        this.view.addKeyListener(new KeyHandler(this, model));

        // Any change notification from the hub leads to a full reload of all views and an undo
        // snapshot.
        eventHub.changeListeners.add(() -> recordState());
    }

    /**
     * Returns true when some element of b is contained in a. Copying a into a HashSet makes each
     * lookup a hash lookup even when a is a List, as it is for the gbXML listener; for example a =
     * [wallA] and b = [floor, wallA] gives true.
     */
    private static boolean containsAny(Collection a, Collection b) {
        return CollectionUtils.anyMatch(b, new HashSet(a)::contains);
    }

    /**
     * Gathers the Component members of every selected shape, skipping other member types; the
     * LinkedHashSet keeps first-seen order and holds a component only once when two selected
     * shapes share it.
     */
    public final Set selectedItems() {
        Set items = new LinkedHashSet();
        for (Shape loop : view.selection.shapes) {
            if (loop.isSelected()) {
                for (Object member : loop.members) {
                    if (member instanceof Component) items.add((Component) member);
                }
            }
        }
        return items;
    }

    /**
     * Sets each shape's flag from scratch: selected if any member is in the set, otherwise
     * cleared. It does not redraw the view.
     */
    final void markSelected(Set selected) {
        for (Shape loop : view.selection.shapes) {
            loop.selected = false;
            for (Object member : loop.members) {
                if (selected.contains(member)) {
                    loop.selected = true;
                }
            }
        }
    }

    /**
     * setItems rebuilds the scene's shapes from the model, so the selection is read first and
     * re-applied at the end by matching members; a component no longer in the model simply matches
     * nothing. The snapshot itself reads only the model.
     */
    public final void recordState() {
        Set selectedItems = selectedItems();
        view.setItems(model.items());

        buildingTree.refresh();
        gbxmlView.load(model);

        history.snapshot("Undo State");

        planView.setModel(model);

        markSelected(selectedItems);
    }

    /**
     * Performs the same scene rebuild and selection restore as recordState, but without reloading
     * the other views or adding an undo entry.
     */
    public final void refreshSelection() {
        Set selectedItems = selectedItems();
        view.setItems(model.items());
        markSelected(selectedItems);
    }

    public final void setStatus(String status) {
        statusLabel.setText(status);
    }

    /**
     * Choosing select also resets the plan view's tool, so both views leave any sketching or
     * editing mode.
     */
    public final void useSelectTool() {
        useTool(selectTool);
        planView.resetTool();
    }

    public final void usePolygonTool() {
        useTool(polygonTool);
    }

    public final void useRectangleTool() {
        useTool(rectangleTool);
    }

    /**
     * The scene's segment tool is paired with the plan view's wall tool.
     */
    public final void useLineTool() {
        useTool(lineTool);
        planView.setTool(planView.wallTool);
    }

    public final void useMoveTool() {
        useTool(moveTool);
        planView.setTool(planView.moveTool);
    }

    /**
     * The scale tool's bounds are refreshed each time it is chosen, after it has been installed as
     * an overlay.
     */
    public final void useScaleTool() {
        useTool(scaleTool);
        scaleTool.updateBounds();
    }

    public final void useRotateTool() {
        useTool(rotateTool);
    }

    /**
     * This and the next three methods change only the plan view's tool; the scene overlays stay as
     * they are.
     */
    public final void useWindowTool() {
        planView.setTool(planView.windowPlacer);
    }

    public final void useDoorTool() {
        planView.setTool(planView.doorPlacer);
    }

    public final void useAddVertexTool() {
        planView.setTool(planView.addVertexTool);
    }

    public final void useRemoveVertexTool() {
        planView.setTool(planView.removeVertexTool);
    }

    /**
     * Replaces all overlays with the orbit tool followed by the given tool, so orbiting stays
     * available alongside each tool.
     */
    final void useTool(SceneTool tool) {
        view.setOverlays(List.of(orbitTool, tool));
    }

    /**
     * Uses the same gzip-wrapped model.write format as the undo snapshots. Closing the gzip stream
     * writes its trailer and also closes the caller's stream.
     */
    public final void writeModel(OutputStream outputStream) throws IOException {
        try (GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream)) {
            model.write(gzipStream);
        }
    }

    /**
     * Converts the model to a gbXML 0.37 document, stores the parsed result and its id map on the
     * model, and reloads the gbXML view. The counters restart at 1 on each export, and the three
     * BiMultiMaps collect the space-surface, surface-opening and surface-shade links as the
     * converter passes run in this order.
     */
    public final void exportGbXml() {
        GbXmlConverter converter = new GbXmlConverter();
        converter.spaceCount = 1;
        converter.surfaceCount = 1;
        converter.openingCount = 1;
        BiMultiMap spaceSurfaces = new BiMultiMap();
        BiMultiMap surfaceOpenings = new BiMultiMap();
        BiMultiMap surfaceShades = new BiMultiMap();

        ModelItem building = new ModelItem("gModeller2 Export", "");
        for (Component c : (List<Component>) model.elements) {
            converter.convertSpace(c, building, spaceSurfaces, surfaceShades);
        }
        converter.createInteriorSurfaces(spaceSurfaces, surfaceShades);
        converter.convertSurfaces(model, building, spaceSurfaces, surfaceShades, surfaceOpenings);
        converter.addOpeningsAndShades(model, spaceSurfaces, surfaceOpenings, surfaceShades, building);
        // This unit flag selects which set of unit attributes the root element receives below.
        building.siUnits = model.units == Units.SI;

        // Code for gbXML v0.37

        ElementBuilder gbxml = new ElementBuilder("gbXML", GbXmlFactory.ns);
        gbxml.withAttribute("version", "0.37");
        if (building.siUnits) {
            gbxml.withAttribute("lengthUnit", "Meters");
            gbxml.withAttribute("areaUnit", "SquareMeters");
            gbxml.withAttribute("volumeUnit", "CubicMeters");
            gbxml.withAttribute("useSIUnitsForResults", "true");
            gbxml.withAttribute("temperatureUnit", "C");
        } else {
            gbxml.withAttribute("lengthUnit", "Feet");
            gbxml.withAttribute("areaUnit", "SquareFeet");
            gbxml.withAttribute("volumeUnit", "CubicFeet");
            gbxml.withAttribute("useSIUnitsForResults", "false");
            gbxml.withAttribute("temperatureUnit", "F");
        }
        ElementBuilder campus = new ElementBuilder("Campus", GbXmlFactory.ns)
                .withAttribute("id", "cmp_1").withChild(new ElementBuilder("Location", GbXmlFactory.ns).withChildren(
                        new ElementBuilder("Name", GbXmlFactory.ns).withText(building.name), new ElementBuilder("ZipcodeOrPostalCode", GbXmlFactory.ns).withText(building.postalCode)));
        // The building area written below is the sum of the areas of all converted spaces.
        double area = 0.0;
        for (Space space : (List<Space>) building.spaces) {
            area += space.area();
        }
        // The building id is its name with spaces removed, so "My Building" becomes "MyBuilding".
        ElementBuilder buildingElement = new ElementBuilder("Building", GbXmlFactory.ns).withAttribute("id", building.name.replace(" ", "")).withAttribute("buildingType", "Office")
                .withChild(new ElementBuilder("Area", GbXmlFactory.ns).withDoubleText(area));
        // These prefixed elements carry the building's stored dimensions, orientation, floor shape
        // and glazing ratios; the auto-space and lock flags are always written as false.
        buildingElement.withChild(new ElementBuilder("AutoSpace", "r", GbXmlFactory.nsPrefixed).withText("false"));
        buildingElement.withChild(new ElementBuilder("LengthA", "r", GbXmlFactory.nsPrefixed).withText(building.lengthA));
        buildingElement.withChild(new ElementBuilder("BreadthA", "r", GbXmlFactory.nsPrefixed).withText(building.breadthA));
        buildingElement.withChild(new ElementBuilder("LengthB", "r", GbXmlFactory.nsPrefixed).withText(building.lengthB));
        buildingElement.withChild(new ElementBuilder("BreadthB", "r", GbXmlFactory.nsPrefixed).withText(building.breadthB));
        buildingElement.withChild(new ElementBuilder("NorthAngle", "r", GbXmlFactory.nsPrefixed).withText(building.northAngle));
        buildingElement.withChild(new ElementBuilder("FloorShape", "r", GbXmlFactory.nsPrefixed).withText(building.floorShape));
        buildingElement.withChild(new ElementBuilder("GlazingRatioNorth", "r", GbXmlFactory.nsPrefixed).withText(building.glazingRatioNorth));
        buildingElement.withChild(new ElementBuilder("GlazingRatioSouth", "r", GbXmlFactory.nsPrefixed).withText(building.glazingRatioSouth));
        buildingElement.withChild(new ElementBuilder("GlazingRatioEast", "r", GbXmlFactory.nsPrefixed).withText(building.glazingRatioEast));
        buildingElement.withChild(new ElementBuilder("GlazingRatioWest", "r", GbXmlFactory.nsPrefixed).withText(building.glazingRatioWest));
        buildingElement.withChild(new ElementBuilder("AreaLocked", "r", GbXmlFactory.nsPrefixed).withText("false"));
        buildingElement.withChild(new ElementBuilder("LengthLocked", "r", GbXmlFactory.nsPrefixed).withText("false"));
        buildingElement.withChild(new ElementBuilder("BreadthLocked", "r", GbXmlFactory.nsPrefixed).withText("false"));

        gbxml.withChild(campus.withChild(buildingElement));

        // Maps each surface to its element, so a surface shared by two spaces is written once
        // under the campus and gets one AdjacentSpaceId per space.
        Map faceMap = new HashMap();
        for (Space space : (List<Space>) building.spaces) {
            ElementBuilder spaceElement = new ElementBuilder("Space", GbXmlFactory.ns).withAttribute("id", space.id);
            ElementBuilder[] spaceChildren = new ElementBuilder[4];
            spaceChildren[0] = new ElementBuilder("Name", GbXmlFactory.ns).withText(space.id);
            spaceChildren[1] = new ElementBuilder("Description", GbXmlFactory.ns).withText(space.id);
            spaceChildren[2] = new ElementBuilder("Area", GbXmlFactory.ns).withDoubleText(space.area());
            // Code for Volume estimation
            ElementBuilder volume = new ElementBuilder("Volume", GbXmlFactory.ns);
            // Sums signed tetrahedron volumes from the origin: each face is fanned from vertex 0
            // into triangles (v0, vi, vi+1), and each adds v0·(vi×vi+1)/6. A four-vertex face
            // gives triangles (0,1,2) and (0,2,3). The absolute value removes the sign set by
            // winding; the sum is the enclosed volume when the surfaces form a closed,
            // consistently wound shell.
            double totalV = 0;
            for (Surface surface : (List<Surface>) space.surfaceList()) {
                List vertices = surface.vertices();
                // A triangle runs the loop once with i = 1, and a face with fewer than three
                // vertices adds nothing.
                for (int i = 1; i < vertices.size() - 1; ++i) {
                    var v1 = ((Hit)(vertices.get(0))).position();
                    var v2 = ((Hit)(vertices.get(i))).position();
                    var v3 = ((Hit)(vertices.get(i+1))).position();
                    totalV += v1.dot(v2.cross(v3))/6.0;
                }
            }
            spaceChildren[3] = volume.withDoubleText(Math.abs(totalV));
            ElementBuilder withChildren = spaceElement.withChildren(spaceChildren);
            ElementBuilder shellGeometry = new ElementBuilder("ShellGeometry", GbXmlFactory.ns).withAttribute("id", space.id + "shellgeom");
            ElementBuilder closedShell = new ElementBuilder("ClosedShell", GbXmlFactory.ns);
            shellGeometry.withChild(closedShell);
            for (Surface surface : space.surfaces) {
                closedShell.withChild(GbXmlFactory.polyLoopElement((Face) surface));
            }
            withChildren.withChild(shellGeometry);
            buildingElement.withChild(withChildren);
            for (Surface surface : space.surfaces) {
                ElementBuilder surfaceElement = (ElementBuilder) faceMap.get(surface);
                if (surfaceElement == null) {
                    surfaceElement = GbXmlFactory.toElement(surface);
                    campus.withChild(surfaceElement);
                    faceMap.put(surface, surfaceElement);
                }
                surfaceElement.withChild(new ElementBuilder("AdjacentSpaceId", GbXmlFactory.ns).withAttribute("spaceIdRef", space.id));
            }
        }
        for (Surface surface : (List<Surface>) building.shades) {
            campus.withChild(GbXmlFactory.toElement(surface));
        }

        // JDOM rejects setting an element that still has a parent as document content, so the root
        // is detached first.
        gbxml.element.detach();
        Document document = new Document();
        document.setContent(gbxml.element);
        // The pretty-printed text is namespace-filtered and extended with library content, and the
        // opening map is merged into the space-surface id map.
        String xml = GbXmlConverter.appendChildren(GbXmlConverter.filterNamespace(new XMLOutputter(Format.getPrettyFormat()).outputString(document)), model.library);
        XmlResult result = new XmlResult(xml, GbXmlConverter.merge(spaceSurfaces, surfaceOpenings));

        // The final string is parsed again, so the stored document matches the post-processed text
        // rather than the builder tree.
        this.model.document = XmlUtils.parseXml(result.xml);
        this.model.idMap = result.idMap;
        gbxmlView.load(this.model);
    }

    /**
     * A focused text field gets an ordinary text cut. In the 3D view, only BuildingBlock and Mesh
     * items are copied to the clipboard and removed from the model, and recordState then reloads
     * the views and snapshots the removal.
     */
    public final void cut() {
        Control focusControl = Display.getCurrent().getFocusControl();
        if (focusControl instanceof Text) {
            ((Text) focusControl).cut();
        } else if (mainWindow.isView3DSelected()) {
            clipboard.clear();
            HashSet items = new HashSet();
            selectedItems().forEach(selectedNode -> {
                if (selectedNode instanceof BuildingBlock) {
                    clipboard.add(new BuildingBlock((BuildingBlock) selectedNode));
                    items.add(selectedNode);
                }
                if (selectedNode instanceof Mesh) {
                    clipboard.add(new Mesh((Mesh) selectedNode));
                    items.add(selectedNode);
                }
            });

            // Removal happens once, after every selected item has been examined.
            model.elements.removeAll(items);
            recordState();
        } else if (mainWindow.isPlanViewSelected()) {
            planView.cutSelected();
        }
    }

    /**
     * Copying leaves the model unchanged, so no state is recorded here.
     */
    public final void copy() {
        Control focusControl = Display.getCurrent().getFocusControl();
        if (focusControl instanceof Text) {
            ((Text) focusControl).copy();
        } else if (mainWindow.isView3DSelected()) {
            clipboard.clear();
            selectedItems().forEach((Consumer<Component>) selectedNode -> clipboard.add(selectedNode.duplicate()));
        } else if (mainWindow.isPlanViewSelected()) {
            planView.copySelected();
        }
    }

    /**
     * Clears the scene selection, adds a fresh duplicate of each clipboard entry that is a Handle,
     * and switches to the move tool holding the pasted items; entries that are not Handles are
     * ignored.
     */
    public final void paste() {
        Control focusControl = Display.getCurrent().getFocusControl();
        if (focusControl instanceof Text) {
            ((Text) focusControl).paste();
        } else if (mainWindow.isView3DSelected()) {
            for (Shape loop : view.selection.shapes) {
                loop.selected = false;
            }

            ArrayList pasted = new ArrayList();
            clipboard.forEach((Consumer<Component>) item -> {
                if (item instanceof Handle) {
                    Component copy = item.duplicate();
                    model.add(copy);
                    pasted.add((Handle) copy);
                }
            });
            useTool(moveTool);
            moveTool.addToSelection(pasted);
        } else if (mainWindow.isPlanViewSelected()) {
            planView.pasteSelected();
        }
    }

    /**
     * The same flag controls locked items in the scene and the gbXML surface view, plus the gbXML
     * view's interior-surface option.
     */
    public final void showInteriorWalls(boolean visible) {
        view.selection.includeLocked = visible;
        view.redraw();
        gbxmlView.includeInterior = visible;
        gbxmlView.surfaceView.selection.includeLocked = visible;
        gbxmlView.refresh();
    }

    /**
     * Acts only while the 3D view is active, and then reloads all views and snapshots the
     * visibility change.
     */
    public final void setSelectionVisible(boolean visible) {
        if (mainWindow.isView3DSelected()) {
            selectedItems().forEach((Consumer<Component>) b -> {
                b.setVisible(visible);
            });

            recordState();
        }
    }

    /**
     * Clears every listener on both hub lists, including the ones this constructor added, so hub
     * changes no longer trigger recordState.
     */
    public final void clearEventListeners() {
        eventHub.changeListeners.clear();
        eventHub.selectionListeners.clear();
    }
}
