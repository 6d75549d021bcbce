// Stand-in for the OS vendor framework's free-form window service (miui.app.MiuiFreeFormManager): this
// host has no window manager, so no display holds a free-form stack.
package miui.app;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class MiuiFreeFormManager {
    public static class MiuiFreeFormStackInfo {
        public int stackId;
        public int displayId;
        public String packageName;
        public Rect bounds = new Rect();
    }

    /** Stacks on the display (-1: all displays), oldest first: none here. */
    public static List<MiuiFreeFormStackInfo> getAllFreeFormStackInfosOnDisplay(int displayId) {
        return new ArrayList<>();
    }
}
