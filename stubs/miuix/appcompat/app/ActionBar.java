// Stand-in for the OS vendor UI library's action bar (miuix.appcompat.app.ActionBar): keeps expand
// state and resizability; the title goes to the activity (and so to its androidx action bar).
package miuix.appcompat.app;

import android.app.Activity;

public class ActionBar {
    public static final int STATE_COLLAPSE = 0;
    public static final int STATE_EXPAND = 1;

    private final Activity activity;
    private int expandState = STATE_EXPAND;
    private boolean resizable = true;

    public ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(int resId) {
        activity.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        activity.setTitle(title);
    }

    public void setExpandState(int state) {
        expandState = state;
    }

    public int getExpandState() {
        return expandState;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public boolean isResizable() {
        return resizable;
    }
}
