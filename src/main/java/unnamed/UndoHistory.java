/*
 * Keeps undo and redo stacks of gzip-compressed snapshots of the whole building model, written
 * with the model's own write and loaded back with its read. snapshot skips a state byte-identical
 * to the newest entry, clears redo when it pushes, and caps the undo stack at 100 entries.
 * restoreState only loads a given state into the model and leaves both stacks unchanged.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class UndoHistory {

    private final BuildingModel model;
    public final Deque<UndoState> undoStack = new ArrayDeque<>();
    public final Deque<UndoState> redoStack = new ArrayDeque<>();

    public UndoHistory(BuildingModel buildingModel) {
        this.model = buildingModel;
    }

    /**
     * Leaves exactly one entry, "Initial State", on the undo stack.
     */
    public final void reset() {
        this.undoStack.clear();
        this.redoStack.clear();
        snapshot("Initial State");
    }

    public final void snapshot(String name) {
        UndoState currentState = captureState(name);
        // Identical model output compresses to identical bytes, so repeated calls with no edit add
        // nothing.
        if (!this.undoStack.isEmpty() && Arrays.equals(this.undoStack.getLast().bytes, currentState.bytes)) {
            return;
        }
        this.redoStack.clear();
        undoStack.add(currentState);
        // The 101st push drops the oldest entry.
        if (this.undoStack.size() > 100) {
            this.undoStack.removeFirst();
        }
    }

    private UndoState captureState(String name) {
        try {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                try (GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                    this.model.write(gZIPOutputStream);
                }
                return new UndoState(name, byteArrayOutputStream.toByteArray());
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers of snapshot need no throws clause.
            throw new RuntimeException("Error getting current state", e);
        }
    }

    public final void restoreState(UndoState undoState) {
        try {
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(undoState.bytes);
                 GZIPInputStream gZIPInputStream = new GZIPInputStream(byteArrayInputStream)) {
                this.model.read(gZIPInputStream);
            }
        } catch (IOException e) {
            throw new RuntimeException("Error applying state", e);
        }
    }
}
