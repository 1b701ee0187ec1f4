/*
 * Maps canvas key presses to tool changes or a delete, and passes any other key to every tool's
 * keyDown. Delete removes the selected interior walls and measure lines from the selected block.
 * It then merges consecutive parallel exterior walls whose shared corner has no interior wall end
 * attached, and notifies model listeners.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/** Handles keyboard shortcuts for the editor canvas. */
final class CanvasKeyHandler extends KeyAdapter {

    private ModelCanvas editor;

    CanvasKeyHandler(ModelCanvas pEditor) {
        this.editor = pEditor;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        if (e.keyCode == java.awt.event.KeyEvent.VK_SPACE || e.keyCode == java.awt.event.KeyEvent.VK_ESCAPE) {
            editor.setTool(editor.selectTool);
        } else if (e.character == 'l') {
            editor.setTool(editor.wallTool);
        } else if (e.character == 'm') {
            editor.setTool(editor.moveTool);
        } else if (e.character == 'a') {
            editor.setTool(editor.addVertexTool);
        } else if (e.character == 'r') {
            editor.setTool(editor.removeVertexTool);
        } else if (e.keyCode == java.awt.event.KeyEvent.VK_DELETE) {
            if (editor.selected != null) {
                editor.selected.interiorWalls.removeAll(editor.selection);
                editor.selected.measureLines.removeAll(editor.selection);
                BuildingBlock block = editor.selected;

                // Merge neighbouring exterior walls that run in the same direction,
                // unless an interior wall is attached at their shared corner.
                List<WallSegment> newSegs = new ArrayList<>(block.exteriorWalls);
                // The pairing wraps, so the last wall is compared with the first. The list size
                // changes during merges and is re-read on every pass.
                for (int i = 0; i < newSegs.size(); i++) {
                    WallSegment first = newSegs.get(i);
                    WallSegment second = newSegs.get((i + 1) % newSegs.size());
                    if (first.end.getPoint().subtract(first.getStartVector()).isParallelTo(second.end.getPoint().subtract(second.getStartVector()))) {
                        Point2 point = first.end.getPoint();
                        boolean foundInterior = false;
                        for (WallSegment interior : block.interiorWalls) {
                            // An interior wall counts as attached when its start or end lies
                            // within 1e-4 model units of the corner.
                            if (Math.sqrt(point.subtract(interior.getStartVector()).lengthSquared()) < 1e-4) {
                                foundInterior = true;
                                break;
                            } else if (Math.sqrt(point.subtract(interior.end.getPoint()).lengthSquared()) < 1e-4) {
                                foundInterior = true;
                                break;
                            }
                        }

                        if (!foundInterior) {
                            WallSegment merged = WallSegment.merge(first, second);
                            // Both removals use i % size. With 4 walls and i = 3, the first drops
                            // index 3 and the second, now remove(3 % 3), drops index 0, so the
                            // merged wall is appended at the end.
                            newSegs.remove(i % newSegs.size());
                            newSegs.remove(i % newSegs.size());
                            if (i < newSegs.size()) {
                                newSegs.add(i, merged);
                            } else {
                                newSegs.add(merged);
                            }
                            // Stepping back tests the merged wall against its new successor, so a
                            // chain of parallel walls collapses into one.
                            i--;
                        }
                    }
                }
                block.setExteriorWalls(newSegs);
                editor.selection.clear();
                editor.canvas.redraw();
            }
            // Listeners are notified even when no block is selected.
            editor.modelEvents.notifyChanged();
        } else {
            editor.tools.forEach(tool -> tool.keyDown(e));
        }
    }
}
