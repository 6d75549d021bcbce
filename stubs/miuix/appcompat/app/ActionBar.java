// Stand-in for the OS vendor UI library's action bar (miuix.appcompat.app.ActionBar): the title goes to
// the activity (and so to its androidx action bar); that bar neither expands nor resizes.
package miuix.appcompat.app;

import android.app.Activity;

public class ActionBar {
    private final Activity activity;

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
    }

    public void setResizable(boolean resizable) {
    }
}
