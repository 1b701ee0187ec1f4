/*
 * Holds change and selection callbacks and runs each list in registration order when notified.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TaskRunner {
    final List<Runnable> changeListeners;
    final List<Runnable> selectionListeners;

    public TaskRunner() {
        this.changeListeners = new ArrayList<>();
        this.selectionListeners = new ArrayList<>();
    }

    public void addSelectionListener(Runnable listener) {
        this.selectionListeners.add(listener);
    }

    public void notifyChanged() {
        // Running over a snapshot lets a listener register more listeners without a
        // ConcurrentModificationException.
        new ArrayList<>(this.changeListeners).forEach(Runnable::run);
    }

    public void runSelectionListeners() {
        new ArrayList<>(this.selectionListeners).forEach(Runnable::run);
    }
}
