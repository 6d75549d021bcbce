/*
 * Runs DelayedTask objects either as main-thread callbacks delayed by
 * Mirror.runOnMainThreadDelayed or as named tasks via Mirror.runNamedTask, chosen by each task's
 * scheduled flag. A scheduled task's run just invokes its Runnable because the handler supplies
 * the delay, while an unscheduled one sleeps delayMillis on its runner thread first; only
 * scheduled tasks can be cancelled.
 */
package app.dragdrop;

import com.xiaomi.mirror.Mirror;

public class DelayedTaskQueue {
    public DelayedTaskQueue() {
    }

    public static abstract class InstanceHolder {
        public static final DelayedTaskQueue INSTANCE = new DelayedTaskQueue();

        public static DelayedTaskQueue getInstance() {
            return INSTANCE;
        }
    }

    public static DelayedTaskQueue getInstance() {
        return InstanceHolder.getInstance();
    }

    public static class DelayedTask implements Runnable {
        public long delayMillis;
        public String tag;
        public boolean scheduled = false;
        public Runnable task;

        @Override
        public void run() {
            // A null inner task turns the wrapper into a no-op, so a run after clearing it does
            // nothing.
            if (task == null) {
                return;
            }

            if (scheduled) {
                task.run();
                return;
            }

            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            task.run();
        }
    }

    public void cancelTask(DelayedTask task) {
        if (task == null) {
            return;
        }

        if (task.scheduled) {
            Mirror.getApp().getMainHandler().removeCallbacks(task);
        }
    }

    public void postTask(DelayedTask task) {
        if (task == null) {
            return;
        }

        if (task.scheduled) {
            Mirror.runOnMainThreadDelayed(task, task.delayMillis);
        } else {
            Mirror.runNamedTask(task.tag, task);
        }
    }
}
