package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TaskRunner {
    final List<Runnable> initTasks;
    final List<Runnable> tasks;

    public TaskRunner() {
        this.initTasks = new ArrayList<>();
        this.tasks = new ArrayList<>();
    }

    public void addTask(Runnable task) {
        this.tasks.add(task);
    }

    public void runInit() {
        new ArrayList<>(this.initTasks).forEach(Runnable::run);
    }

    public void notifyChanged() {
        runInit();
    }

    public void changed() {
        runInit();
    }

    public void runTasks() {
        new ArrayList<>(this.tasks).forEach(Runnable::run);
    }
}
