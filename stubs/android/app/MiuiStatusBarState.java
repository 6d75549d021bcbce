// Stand-in for the OS vendor framework's custom status bar state (android.app.MiuiStatusBarState): a
// tagged pair of small and expanded views with a priority, which the status bar shows.
package android.app;

import android.widget.RemoteViews;

public class MiuiStatusBarState {
    private final String tag;
    private final RemoteViews miniStateViews;
    private final RemoteViews standardStateViews;
    private final int priority;

    public MiuiStatusBarState(String tag, RemoteViews miniStateViews, RemoteViews standardStateViews, int priority) {
        this.tag = tag;
        this.miniStateViews = miniStateViews;
        this.standardStateViews = standardStateViews;
        this.priority = priority;
    }

    public String getTag() {
        return tag;
    }
}
