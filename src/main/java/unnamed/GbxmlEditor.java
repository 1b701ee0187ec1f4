/*
 * Shows a gbXML document in a tree panel beside a 3D view in a split pane and keeps the two in
 * step. load stores the document, its id map and a detail root, then refresh turns every Surface
 * and its Openings into colored shapes, rebuilds the adjacency and opening-parent maps and hands
 * them to the panel. Selection flows both ways: picks in the tree mark shapes whose member ids
 * match, and picks in the 3D view are pushed to the tree. In both cases listeners receive the ids
 * translated through the id map. refresh skips all work while the serialized XML and the interior
 * flag are unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.vecmath.Color4f;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class GbxmlEditor {
	/**
	 * Namespace used to read the AdjacentSpaceId children of each Surface.
	 */
	private static final Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");

	public final Composite parent;
	private final SashForm splitter;
	private final GbxmlView panel;
	public final SceneCanvas surfaceView;
	private final TaskRunner taskQueue;
	/**
	 * Maps each Surface element to the naturally sorted ids of its adjacent spaces, ordered by
	 * element id, and is rebuilt on every refresh that does work.
	 */
	private final Map adjacentSpaces;
	/**
	 * Maps each Opening element to the Surface that contains it, ordered by element id.
	 */
	private final Map openingParents;
	/**
	 * Translates the member ids stored on shapes to the ids handed to listeners (keysOf), and back
	 * again (valuesOf); load replaces it wholesale.
	 */
	private BiMultiMap idMapper;
	/**
	 * Consumers called with the translated id list after each selection change in either view.
	 */
	public final List listeners;
	private Document document;
	private Element root;
	/**
	 * Serialized XML and interior flag as of the last rebuild; refresh compares against them to
	 * skip redundant work.
	 */
	private String lastXml;
	public boolean includeInterior;
	private boolean lastIncludeInterior;
	public UndoHistory history;

	public GbxmlEditor(Composite composite, boolean editable) {
		adjacentSpaces = new TreeMap(new ElementIdComparator());
		openingParents = new TreeMap(new ElementIdComparator());
		listeners = new ArrayList();
		idMapper = new BiMultiMap();
		includeInterior = true;
		lastIncludeInterior = true;
		parent = new Composite(composite, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));
		splitter = new SashForm(parent, SWT.HORIZONTAL);
		splitter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel = new GbxmlView(splitter, editable);
		surfaceView = new SceneCanvas(splitter);
		surfaceView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The tree panel takes 30 parts of the width and the 3D view takes 70.
		splitter.setWeights(new int[] { 30, 70 });
		taskQueue = new TaskRunner();
		SceneSelectTool selectTool = new SceneSelectTool(taskQueue, surfaceView);
		OrbitTool orbitTool = new OrbitTool(surfaceView);
		// Selection in the tree view: mark matching polygons and notify listeners
		Consumer consumer = (Consumer<Set>) set -> {
			// A shape is selected when any of its member ids is in the tree selection.
			surfaceView.selection.shapes.forEach((Consumer<Shape>) polygon -> polygon.selected = containsAny(set, polygon.members));
			surfaceView.redraw();
			listeners.forEach((Consumer<Consumer>) listener -> listener.accept(CollectionUtils.flatMap(set, idMapper::keysOf)));
		};
		// Tabs may be absent, so the tree selection hook is only wired when they exist.
		if (this.panel.tabs != null) {
			panel.tabs.addSelectionListener(consumer);
		}
		// Selection in the 3D view: push it to the tree view and notify listeners
		taskQueue.addSelectionListener(() -> {
			// Collects the member ids of every selected shape; the same list feeds the tree
			// directly and reaches the listeners after translation.
			List list = CollectionUtils.flatMap(surfaceView.selection.getSelected(), polygon -> ((Shape) polygon).members);
			this.panel.applySelection(new HashSet(list));
			this.listeners.forEach((Consumer<Consumer>) listener -> listener.accept(CollectionUtils.flatMap(list, idMapper::keysOf)));
		});
		surfaceView.setOverlays(List.of(orbitTool, selectTool));
		// Detail edits and tab changes both call refresh, which does nothing unless the XML or the
		// interior flag changed.
		Runnable runnable = () -> refresh();
		panel.detail.refreshTasks.add(runnable);
		if (this.panel.tabs != null) {
			panel.tabs.changeListeners.add(runnable);
		}
	}

	/**
	 * Returns true when any candidate is in selected. selected is copied into a HashSet so each
	 * lookup takes constant time, and an empty candidate collection gives false.
	 */
	private static boolean containsAny(Collection selected, Collection candidates) {
		HashSet hashSet = new HashSet(selected);
		return CollectionUtils.anyMatch((Iterable) candidates, (Mapper) hashSet::contains);
	}

	/**
	 * Takes listener-side ids, maps them to member ids and applies that selection to both the tree
	 * and the shapes.
	 */
	public final void applyFilter(Set set) {
		List list = CollectionUtils.flatMap(set, idMapper::valuesOf);
		panel.applySelection(new HashSet(list));
		surfaceView.selection.shapes.forEach((Consumer<Shape>) polygon -> polygon.selected = containsAny(list, polygon.members));
		surfaceView.redraw();
	}

	/**
	 * Replaces the id map, document and detail root before rebuilding, so later selections are
	 * translated with the new map.
	 */
	public final void load(BuildingModel model) {
		idMapper = model.idMap;
		document = model.document;
		root = model.library;
		refresh();
	}

	/**
	 * Returns the pretty-printed XML of the current document, or null before any load; refresh
	 * uses it as a change fingerprint.
	 */
	public final String toXml() {
		if (document == null) {
			return null;
		} else {
			return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
		}
	}

	/**
	 * Before any load, toXml and lastXml are both null, so nothing happens while the flag is
	 * untouched. Toggling includeInterior alone forces a rebuild even when the XML is the same.
	 */
	public final void refresh() {
		if (Objects.equals(lastXml, toXml()) && lastIncludeInterior == includeInterior) {
			return;
		} else {
			// Records an undo snapshot before the maps and shapes are rebuilt.
			history.snapshot("Updated gbxml");
			adjacentSpaces.clear();
			openingParents.clear();
			ArrayList polygons = new ArrayList();
			// With no document, the panel and view still receive empty maps and an empty shape
			// list.
			if (document != null) {
				XmlUtils.selectNodes(document, "//gbxml:Surface").forEach((Consumer<Element>)
           surface -> {
             List points = GbxmlSurfaces.parsePoints(surface);
             String surfaceId = surface.getAttributeValue("id");
             List adjacentSpaceIds = CollectionUtils.map(surface.getChildren("AdjacentSpaceId", gbxmlNamespace),
                 child -> child.getAttributeValue("spaceIdRef"));
             TreeSet adjacent;
             (adjacent = new TreeSet<>(new NaturalComparator())).addAll(adjacentSpaceIds);
             // Every surface is recorded here, including interior walls that the 3D view may hide.
             adjacentSpaces.put(surface, adjacent);
             boolean isInteriorWall;
             switch (surface.getAttributeValue("surfaceType")) {
               case "InteriorWall":
                 isInteriorWall = true;
                 break;
               default:
                 isInteriorWall = false;
             }
             boolean interiorWall = isInteriorWall;
             // When includeInterior is false, interior walls and their openings are left out of
             // the 3D view.
             if (includeInterior || !interiorWall) {
               ArrayList openingPolygons = new ArrayList();
               XmlUtils.selectNodes(surface, ".//gbxml:Opening").forEach((Consumer<Element>)
                   (opening -> {
                     List openingPoints = GbxmlSurfaces.parsePoints(opening);
                     String openingId = opening.getAttributeValue("id");
                     Shape openingPolygon;
                     (openingPolygon = new Shape(
                         CollectionUtils.map(openingPoints, point -> new Vector3((Point3) point)), opening, true, interiorWall)).highlighted = true;
                     openingPolygon.members = List.of(openingId);
                     openingPolygon.color = colorForSurfaceType(opening.getAttributeValue("openingType"));
                     polygons.add(openingPolygon);
                     openingPolygons.add(openingPolygon);
                     openingParents.put(opening, surface);
                   }));
               Shape surfacePolygon;
               (surfacePolygon = new Shape(CollectionUtils.map(points, point -> new Vector3((Point3) point)),
                   CollectionUtils.map(openingPolygons, polygon -> ((Shape) polygon).getPoints()),
                   List.of(surface), true, interiorWall)).members = List.of(surfaceId);
               surfacePolygon.color = colorForSurfaceType(surface.getAttributeValue("surfaceType"));
               polygons.add(surfacePolygon);
             }
           });
			}
			panel.setDocument(document);
			panel.setDetailElement(root);
			panel.setAdjacencyMap(adjacentSpaces);
			panel.setOpeningMap(openingParents);
			surfaceView.selection.setShapes(polygons);
			surfaceView.redraw();
			// The fingerprint is taken after the rebuild, so the next call with the same document
			// and flag returns early.
			lastXml = toXml();
			lastIncludeInterior = includeInterior;
			return;
		}
	}

	/**
	 * Maps a gbXML surface or opening type to a fixed RGBA color. The window, skylight and Air
	 * types are partly transparent, and any unlisted type falls back to the last color.
	 */
	private static Color4f colorForSurfaceType(String surfaceType) {
		switch (surfaceType) {
			case "ExteriorWall":
				return new Color4f(0.24F, 0.97F, 0.42F, 1.0F);
			case "InteriorWall":
				return new Color4f(0.41F, 0.59F, 0.33F, 1.0F);
			case "UndergroundWall":
				return new Color4f(0.10F, 0.37F, 0.00F, 1.0F);
			case "InteriorFloor":
				return new Color4f(0.8F, 0.52F, 0.30F, 1.0F);
			case "SlabOnGrade":
				return new Color4f(0.67F, 0.47F, 0.29F, 1.0F);
			case "UndergroundSlab":
				return new Color4f(0.33F, 0.19F, 0.16F, 1.0F);
			case "Roof":
				return new Color4f(0.18F, 0.18F, 0.18F, 1.0F);
			case "FixedWindow":
				return new Color4f(0.83F, 0.67F, 0.59F, 0.75F);
			case "OperableWindow":
				return new Color4f(0.52F, 0.57F, 0.72F, 0.5F);
			case "FixedSkylight":
				return new Color4f(0.57F, 0.83F, 0.61F, 0.75F);
			case "OperableSkylight":
				return new Color4f(0.83F, 0.78F, 0.61F, 0.75F);
			case "Air":
				return new Color4f(0.05F, 0.04F, 0.80F, 0.5F);
			case "SlidingDoor":
				return new Color4f(0.64F, 0.17F, 0.02F, 1.0F);
			case "NonSlidingDoor":
				return new Color4f(0.68F, 0.39F, 0.21F, 1.0F);
			case "Ceiling":
				return new Color4f(1.0F, 1.0F, 0.0F, 1.0F);
			case "UndergroundCeiling":
				return new Color4f(0.68F, 0.69F, 0.00F, 1.0F);
			case "RaisedFloor":
				return new Color4f(0.52F, 0.22F, 0.13F, 1.0F);
			case "Shade":
				return new Color4f(0.33F, 0.33F, 0.36F, 1.0F);
		}
		return new Color4f(1.0F, 0.9F, 0.7F, 1.0F);
	}
}
