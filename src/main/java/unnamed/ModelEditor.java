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
    final ModelCanvas planView, toolset;
    final GbxmlEditor gbxmlView, renderer;
    final SplitPanel buildingTree, context;
    private final Label statusLabel;

    public final BuildingModel model;
    public final TaskRunner eventHub;
    final UndoHistory history;

    final MainWindow modes;
    private final SceneSelectTool selectTool2;
    private final OrbitTool orbitTool;
    private final SketchBlockTool polygonTool;
    private final SketchPrismTool polylineTool;
    private final SketchPolygonTool pointsTool;
    private final RectanglePolygonTool circleTool;
    private final RectangleBlockTool lineTool;
    private final SegmentTool pickTool;
    private final MoveSelectionTool selectTool;
    final MoveVertexTool cutTool;
    final MoveFaceTool moveTool;
    private final BoxScaleTool boxTool;
    private final RotateTool rotateTool;

    private final Set clipboard = new HashSet();

    public ModelEditor(TaskRunner eventHub, MainWindow modes, BuildingModel model, UndoHistory history) {
        this.eventHub = eventHub;
        this.modes = modes;
        this.view = modes.view3D;
        this.planView = this.toolset = modes.planView;
        this.gbxmlView = this.renderer = modes.gbxmlView;
        this.buildingTree = this.context = modes.buildingTree;
        this.statusLabel = modes.statusLabel;

        this.model = model;
        this.history = history;

        this.selectTool2 = new SceneSelectTool(this);
        this.orbitTool = new OrbitTool(this);
        this.polygonTool = new SketchBlockTool(this);
        this.polylineTool = new SketchPrismTool(this);
        this.pointsTool = new SketchPolygonTool(this);
        this.circleTool = new RectanglePolygonTool(this);
        this.lineTool = new RectangleBlockTool(this);
        this.pickTool = new SegmentTool(this);
        this.selectTool = new MoveSelectionTool(this);
        this.cutTool = new MoveVertexTool(this);
        this.moveTool = new MoveFaceTool(this);
        this.boxTool = new BoxScaleTool(this);
        this.rotateTool = new RotateTool(this);

        this.buildingTree.selectionHandler = this.model;
        this.buildingTree.editor.units = this.model;
        if (this.buildingTree.model != null) this.buildingTree.model.units = this.model;

        this.gbxmlView.logger = this.history;

        if (buildingTree.model != null) {
            buildingTree.model.addListener(() -> {
                Set selected = buildingTree.model.getSelectedObjects();
                for (Polygon2 loop : (Set<Polygon2>) view.selection.loops) {
                    loop.selected = containsAny(selected, loop.members);
                }
                view.redraw();

                planView.setSelectedItems(selected);
                gbxmlView.applyFilter(selected);
            });
        }
        // The same listener is registered on both the tree model and its editor
        Runnable onTreeChange = () -> recordState();
        if (buildingTree.model != null) {
            buildingTree.model.menuActions.add(onTreeChange);
        }
        buildingTree.editor.listeners.add(onTreeChange);

        planView.listeners.add(() -> {
            Set<Object> selectedItems2 = planView.copySelection();
            for (Polygon2 loop : (Set<Polygon2>) view.selection.loops) {
                loop.selected = containsAny(selectedItems2, loop.members);
            }
            view.redraw();

            buildingTree.setSelection(selectedItems2);
        });

        eventHub.addTask(() -> {
            Set curSelected = this.selectedItems();
            buildingTree.setSelection(curSelected);
            planView.setSelectedItems(curSelected);
        });

        this.view.onMenuDetect(() -> {
            Set seletedItems = selectedItems();
            new SolidContextMenu(model).buildMenu(this.view, seletedItems, () -> recordState());
        });

        gbxmlView.listeners.add((Consumer<List>) selected -> {
            for (Polygon2 loop : (Set<Polygon2>) view.selection.loops) {
                loop.selected = containsAny(selected, loop.members);
            }
            view.redraw();
            buildingTree.setSelection(new HashSet(selected));
        });

        recordState();
        setupMenus();

        this.view.addKeyListener(new KeyHandler(this, model));

        eventHub.initTasks.add(() -> recordState());
    }

    private static boolean containsAny(Collection a, Collection b) {
        return CollectionUtils.anyMatch(b, new HashSet(a)::contains);
    }

    public final Set selectedItems() {
        Set items = new LinkedHashSet();
        for (Polygon2 loop : (Set<Polygon2>) view.selection.loops) {
            if (loop.isSelected()) {
                for (Object member : loop.members) {
                    if (member instanceof Component) items.add((Component) member);
                }
            }
        }
        return items;
    }

    final void markSelected(Set selected) {
        for (Polygon2 loop : (Set<Polygon2>) view.selection.loops) {
            loop.selected = false;
            for (Object member : loop.members) {
                if (selected.contains(member)) {
                    loop.selected = true;
                }
            }
        }
    }

    public final void recordState() {
        Set selectedItems = selectedItems();
        view.setItems(model.items());

        buildingTree.refresh();
        gbxmlView.load(model);

        history.snapshot("Undo State");

        planView.setModel(model);

        markSelected(selectedItems);
    }

    public final void refreshSelection() {
        Set selectedItems = selectedItems();
        view.setItems(model.items());
        markSelected(selectedItems);
    }

    public final void setStatus(String status) {
        statusLabel.setText(status);
    }

    public final void setupMenus() {
        applyDelta(selectTool2);
        planView.resetTool();
    }

    public final void undoAction() {
        applyDelta(pointsTool);
    }

    public final void redoAction() {
        applyDelta(circleTool);
    }

    public final void undo() {
        applyDelta(pickTool);
        planView.setTool(planView.wallTool);
    }

    public final void redo() {
        applyDelta(selectTool);
        planView.setTool(planView.moveTool);
    }

    public final void mergeSpaces() {
        applyDelta(boxTool);
        boxTool.updateBounds();
    }

    public final void clearModel() {
        applyDelta(rotateTool);
    }

    public final void moveLeft() {
        planView.setTool(planView.windowPlacer);
    }

    public final void moveRight() {
        planView.setTool(planView.doorPlacer);
    }

    public final void moveUp() {
        planView.setTool(planView.addVertexTool);
    }

    public final void moveDown() {
        planView.setTool(planView.removeVertexTool);
    }

    final void applyDelta(SceneTool tool) {
        view.setOverlays(List.of(orbitTool, tool));
    }

    public final void writeModel(OutputStream outputStream) throws IOException {
        BuildingModel buildingModel = this.model;
        try (GZIPOutputStream outputStream2 = new GZIPOutputStream(outputStream)) {
            buildingModel.write(outputStream2);
        }
    }

    public final void exportGbXml() {
        GbXmlConverter g = new GbXmlConverter();
        BuildingModel model = this.model;
        g.spaceCount = 1;
        g.surfaceCount = 1;
        g.openingCount = 1;
        BiMultiMap spaceSurfaces = new BiMultiMap();
        BiMultiMap surfaceOpenings = new BiMultiMap();
        BiMultiMap surfaceShades = new BiMultiMap();

        ModelItem building = new ModelItem("gModeller2 Export", "");
        for (Component c : (List<Component>) model.elements) {
            g.convertSpace(c, building, spaceSurfaces, surfaceShades);
        }
        g.createInteriorSurfaces(spaceSurfaces, surfaceShades);
        g.convertSurfaces(model, building, spaceSurfaces, surfaceShades, surfaceOpenings);
        g.addOpeningsAndShades(model, spaceSurfaces, surfaceOpenings, surfaceShades, building);
        building.enabled = model.units == Units.SI;
        new GbXmlFactory();

        // Code for gbXML v0.37

        ElementBuilder element = new ElementBuilder("gbXML", GbXmlFactory.ns);
        element.withAttribute("version", "0.37");
        if (building.enabled) {
            element.withAttribute("lengthUnit", "Meters");
            element.withAttribute("areaUnit", "SquareMeters");
            element.withAttribute("volumeUnit", "CubicMeters");
            element.withAttribute("useSIUnitsForResults", "true");
            element.withAttribute("temperatureUnit", "C");
        } else {
            element.withAttribute("lengthUnit", "Feet");
            element.withAttribute("areaUnit", "SquareFeet");
            element.withAttribute("volumeUnit", "CubicFeet");
            element.withAttribute("useSIUnitsForResults", "false");
            element.withAttribute("temperatureUnit", "F");
        }
        ElementBuilder campus = new ElementBuilder("Campus", GbXmlFactory.ns)
                .withAttribute("id", "cmp_1").withChild(new ElementBuilder("Location", GbXmlFactory.ns).withChildren(
                        new ElementBuilder("Name", GbXmlFactory.ns).withText(building.name), new ElementBuilder("ZipcodeOrPostalCode", GbXmlFactory.ns).withText(building.description)));
        double area = 0.0;
        for (Space space : (List<Space>) building.items) {
            area += space.area();
        }
        ElementBuilder building1 = new ElementBuilder("Building", GbXmlFactory.ns).withAttribute("id", building.name.replace(" ", "")).withAttribute("buildingType", "Office")
                .withChild(new ElementBuilder("Area", GbXmlFactory.ns).withDoubleText(area));
        building1.withChild(new ElementBuilder("AutoSpace", "r", GbXmlFactory.nsPrefixed).withText("false"));
        building1.withChild(new ElementBuilder("LengthA", "r", GbXmlFactory.nsPrefixed).withText(building.originX));
        building1.withChild(new ElementBuilder("BreadthA", "r", GbXmlFactory.nsPrefixed).withText(building.originY));
        building1.withChild(new ElementBuilder("LengthB", "r", GbXmlFactory.nsPrefixed).withText(building.extentX));
        building1.withChild(new ElementBuilder("BreadthB", "r", GbXmlFactory.nsPrefixed).withText(building.extentY));
        building1.withChild(new ElementBuilder("NorthAngle", "r", GbXmlFactory.nsPrefixed).withText(building.count));
        building1.withChild(new ElementBuilder("FloorShape", "r", GbXmlFactory.nsPrefixed).withText(building.label));
        building1.withChild(new ElementBuilder("GlazingRatioNorth", "r", GbXmlFactory.nsPrefixed).withText(building.frontAbsorptance));
        building1.withChild(new ElementBuilder("GlazingRatioSouth", "r", GbXmlFactory.nsPrefixed).withText(building.frontEmittance));
        building1.withChild(new ElementBuilder("GlazingRatioEast", "r", GbXmlFactory.nsPrefixed).withText(building.backAbsorptance));
        building1.withChild(new ElementBuilder("GlazingRatioWest", "r", GbXmlFactory.nsPrefixed).withText(building.backEmittance));
        building1.withChild(new ElementBuilder("AreaLocked", "r", GbXmlFactory.nsPrefixed).withText("false"));
        building1.withChild(new ElementBuilder("LengthLocked", "r", GbXmlFactory.nsPrefixed).withText("false"));
        building1.withChild(new ElementBuilder("BreadthLocked", "r", GbXmlFactory.nsPrefixed).withText("false"));

        element.withChild(campus.withChild(building1));

        Map faceMap = new HashMap();
        for (Space space : (List<Space>) building.items) {
            ElementBuilder withAttribute2 = new ElementBuilder("Space", GbXmlFactory.ns).withAttribute("id", space.id);
            ElementBuilder[] elementBuilderArr = new ElementBuilder[4];
            elementBuilderArr[0] = new ElementBuilder("Name", GbXmlFactory.ns).withText(space.id);
            elementBuilderArr[1] = new ElementBuilder("Description", GbXmlFactory.ns).withText(space.id);
            elementBuilderArr[2] = new ElementBuilder("Area", GbXmlFactory.ns).withDoubleText(space.area());
            // Code for Volume estimation
            ElementBuilder elementBuilder = new ElementBuilder("Volume", GbXmlFactory.ns);
            double totalV = 0;
            for (Surface surface : (List<Surface>) space.handles()) {
                List hSurfacePoints = surface.vertices();
                for (int i = 1; i < hSurfacePoints.size() - 1; ++i) {
                    var v1 = ((Hit)(hSurfacePoints.get(0))).position();
                    var v2 = ((Hit)(hSurfacePoints.get(i))).position();
                    var v3 = ((Hit)(hSurfacePoints.get(i+1))).position();
                    double v321 = v1.dot(v2.cross(v3))/6.0;
                    totalV += v321;
                }
            }
            elementBuilderArr[3] = elementBuilder.withDoubleText(Math.abs(totalV));
            ElementBuilder withChildren = withAttribute2.withChildren(elementBuilderArr);
            ElementBuilder withAttribute3 = new ElementBuilder("ShellGeometry", GbXmlFactory.ns).withAttribute("id", space.id + "shellgeom");
            ElementBuilder elementBuilder2 = new ElementBuilder("ClosedShell", GbXmlFactory.ns);
            withAttribute3.withChild(elementBuilder2);
            for (Surface surface : (Set<Surface>) space.faces) {
                elementBuilder2.withChild(GbXmlFactory.polyLoopElement((Face) surface));
            }
            withChildren.withChild(withAttribute3);
            building1.withChild(withChildren);
            for (Surface surface2 : (Set<Surface>) space.faces) {
                ElementBuilder elementBuilder3 = (ElementBuilder) faceMap.get(surface2);
                if (elementBuilder3 == null) {
                    elementBuilder3 = GbXmlFactory.toElement(surface2);
                    campus.withChild(elementBuilder3);
                    faceMap.put(surface2, elementBuilder3);
                }
                elementBuilder3.withChild(new ElementBuilder("AdjacentSpaceId", GbXmlFactory.ns).withAttribute("spaceIdRef", space.id));
            }
        }
        for (Surface surface3 : (List<Surface>) building.extras) {
            campus.withChild(GbXmlFactory.toElement(surface3));
        }

        element.element.detach();
        Document document = new Document();
        document.setContent(element.element);
        Format prettyFormat = Format.getPrettyFormat();
        String appendChildren = GbXmlConverter.appendChildren(GbXmlConverter.filterNamespace(new XMLOutputter(prettyFormat).outputString(document)), model.library);
        XmlResult result = new XmlResult(appendChildren, GbXmlConverter.merge(spaceSurfaces, surfaceOpenings));

        Document parseXml = XmlUtils.parseXml(result.xml);
        this.model.document = parseXml;
        this.model.idMap = result.idMap;
        gbxmlView.load(this.model);
    }

    public final void cut2() {
        Control findControl = Display.getCurrent().getFocusControl();
        if (findControl instanceof Text) {
            ((Text) findControl).cut();
        } else if (modes.isView3DSelected()) {
            clipboard.clear();
            HashSet items = new HashSet();
            selectedItems().forEach(selectedNode -> {
                if (selectedNode instanceof BuildingBlock) {
                    clipboard.add(new BuildingBlock((BuildingBlock) selectedNode));
                    items.add((BuildingBlock) selectedNode);
                }
                if (selectedNode instanceof Mesh) {
                    clipboard.add(new Mesh((Mesh) selectedNode));
                    items.add((Mesh) selectedNode);
                }
            });

            model.elements.removeAll(items);
            recordState();
        } else if (modes.isPlanViewSelected()) {
            planView.cutSelected();
        }
    }

    public final void copy2() {
        Control findControl = Display.getCurrent().getFocusControl();
        if (findControl instanceof Text) {
            ((Text) findControl).copy();
        } else if (modes.isView3DSelected()) {
            clipboard.clear();
            selectedItems().forEach((Consumer<Component>) selectedNode -> clipboard.add(selectedNode.duplicate()));
        } else if (modes.isPlanViewSelected()) {
            planView.copySelected();
        }
    }

    public final void paste2() {
        Control findControl = Display.getCurrent().getFocusControl();
        if (findControl instanceof Text) {
            ((Text) findControl).paste();
        } else if (modes.isView3DSelected()) {
            for (Polygon2 loop : (Set<Polygon2>) view.selection.loops) {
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
            applyDelta(selectTool);
            selectTool.addToSelection(pasted);
        } else if (modes.isPlanViewSelected()) {
            planView.pasteSelected();
        }
    }

    public final void setEditFlag(boolean flag) {
        view.selection.includeLocked = flag;
        view.redraw();
        gbxmlView.includeInterior = flag;
        gbxmlView.toolset.selection.includeLocked = flag;
        gbxmlView.refresh();
    }

    public final void applyToSelection(boolean enabled) {
        if (modes.isView3DSelected()) {
            selectedItems().forEach((Consumer<Component>) b -> {
                b.setVisible(enabled);
            });

            recordState();
        }
    }

    public final void resetHistory() {
        TaskRunner eventHub2 = this.eventHub;
        eventHub2.initTasks.clear();
        eventHub2.tasks.clear();
    }
}
