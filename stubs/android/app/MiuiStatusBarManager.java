// Stand-in for the OS vendor framework's custom status bar states (android.app.MiuiStatusBarManager):
// the status bar here is this table of the states applied, by tag, until cleared.
package android.app;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MiuiStatusBarManager {
    private static final Map<String, MiuiStatusBarState> STATES = new ConcurrentHashMap<>();

    public static void applyState(Context context, MiuiStatusBarState state) {
        STATES.put(state.getTag(), state);
    }

    public static void clearState(Context context, String tag) {
        STATES.remove(tag);
    }
}
