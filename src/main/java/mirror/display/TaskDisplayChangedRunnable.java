package mirror.display;

import com.xiaomi.mirror.MirrorLogger;

/**
 * Posted by DisplayManagerImpl when a task moves between displays: refreshes the task state and
 * checks the tasks left on the sub displays.
 */
public class TaskDisplayChangedRunnable implements Runnable {
    private final String name;

    public TaskDisplayChangedRunnable(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        MirrorLogger.debug3("DisplayManagerImpl", name);
        TaskStackManager.get().refresh();
        TaskStackManager.get().checkTasksInSubDisplay(0);
    }
}
