/*
 * Runnable holding a text label. When run, it logs the label, refreshes TaskStackManager and then
 * checks tasks against the default display, in that order.
 */
package mirror.display;

import android.view.Display;

import com.xiaomi.mirror.MirrorLogger;

public class DisplayMessageTask implements Runnable {
    public String runnableMsg;

    public DisplayMessageTask(String runnableMsg) {
        this.runnableMsg = runnableMsg;
    }

    @Override
    public void run() {
        MirrorLogger.debug3("DisplayManagerImpl", "runnableMsg:" + runnableMsg);
        TaskStackManager.get().refresh();
        TaskStackManager.get().checkTasksInSubDisplay(Display.DEFAULT_DISPLAY);
    }
}
