// Stand-in for the OS vendor framework's free-form window service (miui.app.MiuiFreeFormManager): keeps
// the free-form stacks a run adds (no window manager here) and answers from them.
package miui.app;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class MiuiFreeFormManager {
    private static final List<MiuiFreeFormStackInfo> STACKS = new ArrayList<>();

    public static class MiuiFreeFormStackInfo {
        public int stackId;
        public int displayId;
        public String packageName;
        public Rect bounds = new Rect();
    }

    public static synchronized void addFreeFormStack(MiuiFreeFormStackInfo info) {
        STACKS.add(info);
    }

    public static synchronized void removeFreeFormStack(MiuiFreeFormStackInfo info) {
        STACKS.remove(info);
    }

    /** Stacks on the display, oldest first; display -1 means all displays. */
    public static synchronized List<MiuiFreeFormStackInfo> getAllFreeFormStackInfosOnDisplay(int displayId) {
        List<MiuiFreeFormStackInfo> result = new ArrayList<>();
        for (MiuiFreeFormStackInfo info : STACKS) {
            if (displayId == -1 || info.displayId == displayId) {
                result.add(info);
            }
        }
        return result;
    }
}
