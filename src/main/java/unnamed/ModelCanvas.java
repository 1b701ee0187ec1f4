/*
 * Holds the view and editing state of one SWT canvas that draws the floor plan of the currently
 * selected BuildingBlock: the model, zoom scale, pixel offsets, selection set, clipboard and
 * tools. The constructor creates a double-buffered Composite and registers the grid painter,
 * context menu, key handler and a single mouse listener on it, each handed this object so they all
 * read and change the same state. Drawing maps model coordinates to pixels through toScreenX and
 * toScreenY, and toModelX and toModelY map pixels back. Cut, copy, paste and select-all touch only
 * the selected block's interior walls, their openings (select-all only) and measure lines.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

// Mutable state of a canvas
public final class ModelCanvas {

    // ------------------------------------------------------------
    // Public fields
    // ------------------------------------------------------------

    public BuildingModel model;
    /**
     * Block whose plan is drawn and edited; paint and every edit method do nothing while it is
     * null, and setModel swaps it for the same-id block of a new model.
     */
    public BuildingBlock selected;
    /**
     * Pixels per model unit: toScreen multiplies by it, toModel divides by it.
     */
    public double scale;
    /**
     * Pixel shift added after the model origin is placed at the centre of the client area.
     */
    public int offsetX;
    public int offsetY;
    public final Composite canvas;
    /**
     * Told of model changes via notifyChanged after a cut and from the context menu callback.
     */
    public final TaskRunner modelEvents;
    /**
     * Run, in order, at the end of every updateSelection call.
     */
    public final List<Runnable> listeners = new ArrayList<>();

    // ------------------------------------------------------------
    // Private fields
    // ------------------------------------------------------------

    private final Label statusLabel;
    /**
     * Holds copies made by cut and copy, cleared at the start of each; paste leaves it intact so
     * it can be pasted again.
     */
    private Set clipboard = new HashSet();

    // ------------------------------------------------------------
    // Tools
    // ------------------------------------------------------------

    final MarqueeTool selectTool = new MarqueeTool(this);

    // Always active, alongside the current tool
    private final PanZoomTool panZoomTool = new PanZoomTool(this);

    public final WallTool wallTool = new WallTool(this);
    public final MeasureLineTool measureLineTool = new MeasureLineTool(this);
    public final PlanMoveTool moveTool = new PlanMoveTool(this);
    /**
     * Both vertex tools share one class and differ only in the boolean flag given here.
     */
    public final PolygonEditTool addVertexTool = new PolygonEditTool(this, true);
    public final PolygonEditTool removeVertexTool = new PolygonEditTool(this, false);
    public final OpeningTool windowPlacer = new OpeningTool(this, OpeningType.WINDOW);
    public final OpeningTool doorPlacer = new OpeningTool(this, OpeningType.DOOR);

    // The active tools: the idle tool plus the current one
    List<Tool> tools = List.of(panZoomTool, selectTool);

    // ------------------------------------------------------------
    // Selection
    // ------------------------------------------------------------

    // Selected items
    public Set selection = new HashSet();

    // ------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------

    public ModelCanvas(Composite parent, TaskRunner modelEvents, Label statusLabel) {
        // With scale 10 and no offset, the model origin sits at the centre of the client area and
        // one model unit spans 10 pixels.
        scale = 10.0;
        offsetX = 0;
        offsetY = 0;
        // DOUBLE_BUFFERED makes SWT paint into an offscreen image first, which avoids flicker on
        // redraw.
        canvas = new Composite(parent, SWT.DOUBLE_BUFFERED);
        this.modelEvents = modelEvents;
        this.statusLabel = statusLabel;

        canvas.addPaintListener(new GridPainter(this));

        // The menu works on a snapshot that also holds the selected block, so later selection
        // changes don't alter what it acts on.
        canvas.addMenuDetectListener(e -> {
            Set selection = copySelection();
            new SolidContextMenu(model).buildMenu(canvas, selection, () -> ModelCanvas.this.modelEvents.notifyChanged());
        });

        canvas.addKeyListener(new CanvasKeyHandler(this));
        // One object serves as click, move and wheel listener, so all three event kinds share its
        // state.
        var mouseListener = new CanvasMouseListener(this);
        canvas.addMouseListener(mouseListener);
        canvas.addMouseMoveListener(mouseListener);
        canvas.addMouseWheelListener(mouseListener);
    }

    // ------------------------------------------------------------
    // Tools
    // ------------------------------------------------------------

    public final void resetTool() {
        setTool(selectTool);
    }

    public final void setTool(Tool tool) {
        // Resets the outgoing tools, pan-zoom included, before replacing them, so no half-finished
        // gesture carries over to the new tool.
        tools.forEach(Tool::reset);
        // List.of is immutable, so the active list is always replaced, never edited in place.
        tools = List.of(panZoomTool, tool);
    }

    // ------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------

    final void paint(GC gc) {
        // Without a selected block this method draws nothing.
        if (selected == null) {
            return;
        }

        // Exterior walls get 2-pixel lines, interior walls 1-pixel lines.
        paintSegments(gc, selected.exteriorWalls, true);
        paintSegments(gc, selected.interiorWalls, false);
        // Openings are drawn after all walls so their filled rectangles cover the wall lines
        // beneath them.
        paintSurfaces(gc, selected.exteriorWalls);
        paintSurfaces(gc, selected.interiorWalls);

        // Each measure line is drawn red when selected, labelled with its length at its midpoint
        // and capped with a short tick at each end.
        selected.measureLines.forEach((Consumer<MeasureLine>) m -> {
            gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            gc.setForeground(canvas.getDisplay().getSystemColor((selection.contains(m)) ? SWT.COLOR_RED : SWT.COLOR_BLACK));
            gc.drawLine(toScreenX(m.start.getPoint().coords[0]), toScreenY(m.start.getPoint().coords[1]),
                    toScreenX(m.end.getPoint().coords[0]), toScreenY(m.end.getPoint().coords[1]));
            // Euclidean length: a line from (0,0) to (3,4) gives 5, printed as 5.000 followed by
            // the model's units.
            double length = Math.sqrt(m.end.getPoint().minus(m.start.getPoint()).lengthSquared());
            Point2 middle = m.start.getPoint().plus(m.end.getPoint()).scale(0.5);

            // The final true makes the text transparent, so no background box is filled behind it.
            gc.drawText(String.format("%.3f%s", length, model.getUnits()),
                    toScreenX(middle.coords[0]),
                    toScreenY(middle.coords[1]),
                    true);

            Point2 diff = m.end.getPoint().minus(m.start.getPoint()).normalize();
            // Tick offset in pixels: the unit direction with x and y swapped, scaled to 5; a line
            // along (1,0) gets (0,5), so each tick is 10 pixels long.
            Point2 transform = new Point2(diff.coords[1], diff.coords[0]).normalize().scale(5.0);
            gc.drawLine(toScreenX(m.start.getPoint().coords[0]) - (int) transform.coords[0],
                    toScreenY(m.start.getPoint().coords[1]) - (int) transform.coords[1],
                    toScreenX(m.start.getPoint().coords[0]) + (int) transform.coords[0],
                    toScreenY(m.start.getPoint().coords[1]) + (int) transform.coords[1]);
            gc.drawLine(toScreenX(m.end.getPoint().coords[0]) - (int) transform.coords[0],
                    toScreenY(m.end.getPoint().coords[1]) - (int) transform.coords[1],
                    toScreenX(m.end.getPoint().coords[0]) + (int) transform.coords[0],
                    toScreenY(m.end.getPoint().coords[1]) + (int) transform.coords[1]);
        });
    }

    private void paintSegments(GC gc, List segments, boolean exterior) {
        segments.forEach((Consumer<WallSegment>) segment -> {
            gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setLineWidth(exterior ? 2 : 1);

            // A selected wall is drawn red, any other black.
            gc.setForeground(canvas.getDisplay().getSystemColor((selection.contains(segment)) ? SWT.COLOR_RED : SWT.COLOR_BLACK));
            gc.drawLine(toScreenX(segment.getStartVector().coords[0]), toScreenY(segment.getStartVector().coords[1]),
                    toScreenX(segment.end.getPoint().coords[0]), toScreenY(segment.end.getPoint().coords[1]));

            gc.setLineWidth(1);

            // Draw start and end points
            gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            // fillRectangle uses the background colour, still black from above, so endpoint
            // squares stay black even on a red wall; each is 3x3 pixels centred on the point.
            gc.fillRectangle(toScreenX(segment.getStartVector().coords[0]) - 1, toScreenY(segment.getStartVector().coords[1]) - 1, 3, 3);
            gc.fillRectangle(toScreenX(segment.end.getPoint().coords[0]) - 1, toScreenY(segment.end.getPoint().coords[1]) - 1, 3, 3);
        });
    }

    /**
     * Draws each opening as a thin filled rectangle lying along its wall.
     */
    private void paintSurfaces(GC gc, List segments) {
        segments.forEach((Consumer<WallSegment>) segment -> {
            segment.openings.forEach((Consumer<Opening>) opening -> {
                var baseline = segment.end.getPoint().minus(segment.getStartVector());
                // position is a fraction of the wall vector, and width is in model units centred
                // there: on a wall from (0,0) to (10,0), position 0.5 with width 2 spans (4,0) to
                // (6,0).
                var location = segment.getStartVector().plus(baseline.scale(opening.position));
                var start = location.minus(baseline.normalize().scale(opening.width / 2.0));
                var end = location.plus(baseline.normalize().scale(opening.width / 2.0));

                Vector3 parallel = new Vector3(baseline.normalize());
                Vector3 perpendicular = new Vector3(0.0, 0.0, 1.0);
                // Crossing the wall direction with the z axis gives a normal to the wall in the
                // plan: (1,0,0)x(0,0,1) = (0,-1,0).
                Vector3 crossProduct = parallel.cross(perpendicular);
                Point2 crossProduct2D = new Point2(crossProduct);

                // The rectangle extends 0.05 model units to each side of the wall, 0.1 deep in
                // all; in the example above its corners run from y=-0.05 to y=0.05.
                var startFront = start.plus(crossProduct2D.scale(0.05));
                var endFront = end.plus(crossProduct2D.scale(0.05));
                var startBack = start.minus(crossProduct2D.scale(0.05));
                var endBack = end.minus(crossProduct2D.scale(0.05));

                // Selection wins over type: a selected opening is solid red, an unselected window
                // white with a black outline, and anything else solid black.
                if (selection.contains(opening)) {
                    gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_RED));
                    gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_RED));
                } else if (opening.type == OpeningType.WINDOW) {
                    gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                    gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
                } else { // Door
                    gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                    gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                }
                gc.setLineWidth(2);

                gc.fillPolygon(new int[]{
                        toScreenX(startFront.coords[0]), toScreenY(startFront.coords[1]),
                        toScreenX(endFront.coords[0]), toScreenY(endFront.coords[1]),
                        toScreenX(endBack.coords[0]), toScreenY(endBack.coords[1]),
                        toScreenX(startBack.coords[0]), toScreenY(startBack.coords[1])
                });

                // The outline is drawn after the fill so it stays visible around white window
                // fills.
                gc.drawPolygon(new int[]{
                        toScreenX(startFront.coords[0]), toScreenY(startFront.coords[1]),
                        toScreenX(endFront.coords[0]), toScreenY(endFront.coords[1]),
                        toScreenX(endBack.coords[0]), toScreenY(endBack.coords[1]),
                        toScreenX(startBack.coords[0]), toScreenY(startBack.coords[1])
                });

                gc.setLineWidth(1);
            });
        });
    }

    // ------------------------------------------------------------
    // Coordinates
    // ------------------------------------------------------------

    public final int toScreenX(double modelX) {
        // Centre of the client area plus the scaled value plus the offset; width 800, scale 10,
        // offset 0 maps x=3 to 400+30=430. width/2 is integer division, and the (int) cast
        // truncates.
        return (int) (canvas.getClientArea().width / 2 + (modelX * scale)) + offsetX;
    }

    public final int toScreenY(double modelY) {
        // Screen y grows downward, so model y is subtracted: height 600, scale 10 maps y=3 to
        // 300-30=270.
        return (int) (canvas.getClientArea().height / 2 - (modelY * scale)) + offsetY;
    }

    public final double toModelX(int screenX) {
        // Inverse of toScreenX with the same integer-halved width: 430 gives (430-400-0)/10 = 3.0,
        // though fractions lost to truncation when mapping to screen are not recovered.
        return (screenX - canvas.getClientArea().width / 2 - offsetX) / scale;
    }

    public final double toModelY(int screenY) {
        // Inverse of toScreenY; the outer minus restores model y pointing up: 270 gives
        // -((270-300)/10) = 3.0.
        return -((screenY - canvas.getClientArea().height / 2 - offsetY) / scale);
    }

    // ------------------------------------------------------------
    // Status
    // ------------------------------------------------------------

    public final void setStatus(String message) {
        statusLabel.setText(message);
    }

    // ------------------------------------------------------------
    // Model
    // ------------------------------------------------------------

    public final void setModel(BuildingModel model) {
        this.model = model;
        // The new model holds new component objects, so the selected block is looked up again by
        // id to point at the new instance.
        if (selected != null) {
            for (Component component : (List<Component>) model.getComponents()) {
                if (component instanceof BuildingBlock) {
                    BuildingBlock blk = (BuildingBlock) component;
                    if (selected.getId() == blk.getId()) {
                        selected = blk;
                    }
                }
            }
        }

        // If no block with that id was found, the old object is not in the new model and the
        // selection is dropped.
        if (!model.getComponents().contains(selected)) {
            selected = null;
        }

        canvas.redraw();
    }

    // ------------------------------------------------------------
    // Selection
    // ------------------------------------------------------------

    public final Set copySelection() {
        // Returns a fresh set so callers can change it freely; the selected block is added on top
        // of the selected items.
        Set copy = new HashSet(selection);
        if (selected != null) {
            copy.add(selected);
        }
        return copy;
    }

    /**
     * The parameter shadows the field, so this.selected is the block field and the unqualified
     * selected is the incoming set.
     */
    public final void setSelectedItems(Set selected) {
        this.selection.clear();
        for (Object obj : selected) {
            // Only Component instances enter the selection; anything else in the set is dropped.
            if (obj instanceof Component) {
                Component comp = (Component) obj;
                this.selection.add(comp);
            }
        }

        // A block in the new set becomes the selected block; with none, the current block is kept
        // only while the model still contains it. Unlike updateSelection, no status text is set
        // and no listeners run.
        BuildingBlock blk = (BuildingBlock) CollectionUtils.find(selected, i -> i instanceof BuildingBlock);
        if (blk == null) {
            if (this.model == null || !this.model.getComponents().contains(this.selected)) {
                this.selected = null;
            }
        } else {
            this.selected = blk;
        }
        canvas.redraw();
    }

    public final void updateSelection(Set selection) {
        // Copies the set, so later changes to the caller's set don't reach the canvas.
        this.selection = new HashSet(selection);

        if (this.selection.isEmpty()) {
            setStatus("");
        } else {
            // Status shows the summed length of selected walls, with other items counting 0: walls
            // of length 3 and 4 show 7.000 followed by the units.
            double length = CollectionUtils.sum(CollectionUtils.map(this.selection, item -> { // Total length of the selected walls
                if (item instanceof WallSegment) {
                    WallSegment segment = (WallSegment) item;
                    return Math.sqrt(segment.end.getPoint().minus(segment.getStartVector()).lengthSquared());
                } else {
                    return 0;
                }
            }));

            setStatus(String.format("%.3f%s", length, model.getUnits()));
        }

        listeners.forEach(Runnable::run);
    }

    // ------------------------------------------------------------
    // Edit
    // ------------------------------------------------------------

    public final void cutSelected() {
        if (selected == null) {
            return;
        }

        clipboard.clear();
        // Work on set copies so items can be removed while iterating the selection.
        Set interior = new HashSet(selected.interiorWalls);
        Set measure = new HashSet(selected.measureLines);

        selection.forEach(item -> {
            // Only interior walls of this block are cut; exterior walls and openings in the
            // selection stay.
            if (item instanceof WallSegment && interior.contains(item)) {
                WallSegment segment = (WallSegment) item;
                clipboard.add(new WallSegment(segment));
                interior.remove(segment);
            }

            if (item instanceof MeasureLine) {
                MeasureLine line = (MeasureLine) item;
                clipboard.add(new MeasureLine(line));
                measure.remove(line);
            }
        });

        // The lists are rebuilt from hash sets, so the remaining walls and measure lines may come
        // back in a different order.
        this.selected.setInteriorWalls(new ArrayList(interior));
        this.selected.measureLines = new ArrayList(measure);
        modelEvents.notifyChanged();
    }

    public final void copySelected() {
        if (selected == null) {
            return;
        }

        clipboard.clear();
        Set interior = new HashSet(selected.interiorWalls);
        selection.forEach(item -> {
            // Same filter as cutSelected, but the block is left unchanged and no change is
            // reported.
            if (item instanceof WallSegment && interior.contains(item)) {
                WallSegment segment = (WallSegment) item;
                clipboard.add(new WallSegment(segment));
            }

            if (item instanceof MeasureLine) {
                MeasureLine line = (MeasureLine) item;
                clipboard.add(new MeasureLine(line));
            }
        });
    }

    public final void pasteSelected() {
        if (selected == null) {
            return;
        }

        // The pasted copies replace the current selection, so the move tool picks them up.
        selection.clear();
        clipboard.forEach(clipboardItem -> {
            if (clipboardItem instanceof WallSegment) {
                WallSegment segment = (WallSegment) clipboardItem;
                WallSegment copy = new WallSegment(segment);
                // Each paste offsets copies by (1,1) from the clipboard items: a wall from (0,0)
                // to (2,0) lands at (1,1) to (3,1). Because the clipboard itself isn't moved,
                // repeated pastes land at the same spot.
                copy.start = new PlanPoint(segment.getStartVector().plus(new Point2(1.0, 1.0)));
                copy.end = new PlanPoint(segment.end.getPoint().plus(new Point2(1.0, 1.0)));
                selected.interiorWalls.add(copy);
                selection.add(copy);
            }

            if (clipboardItem instanceof MeasureLine) {
                MeasureLine line = (MeasureLine) clipboardItem;
                MeasureLine lineCopy = new MeasureLine(line);
                lineCopy.start = new PlanPoint(line.start.getPoint().plus(new Point2(1.0, 1.0)));
                lineCopy.end = new PlanPoint(line.end.getPoint().plus(new Point2(1.0, 1.0)));
                selected.measureLines.add(lineCopy);
                selection.add(lineCopy);
            }
        });

        // The move tool starts right away on the new selection.
        setTool(moveTool);
        moveTool.centerOnContent();
        canvas.redraw();
    }

    public final void selectAll() {
        if (selected == null) return;
        selection.clear();
        // Selects interior walls, their openings and measure lines; exterior walls and the block
        // itself are left out, and neither status nor listeners are updated.
        selected.interiorWalls.forEach((Consumer<WallSegment>) segment -> {
            selection.add(segment);
            selection.addAll(segment.openings);
        });
        selection.addAll(selected.measureLines);
        canvas.redraw();
    }
}
