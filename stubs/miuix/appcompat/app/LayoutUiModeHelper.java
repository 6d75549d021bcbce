// Stand-in for the OS vendor UI library's layout mode helper (miuix.appcompat.app.LayoutUiModeHelper):
// works out the layout mode from the activity's current width; the stand-in has no other layout modes
// to switch between, so it only records it.
package miuix.appcompat.app;

import android.app.Activity;

public class LayoutUiModeHelper {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_WIDE = 1;
    private static int layoutUiMode = MODE_NORMAL;

    public static void autoSetLayoutUiMode(Activity activity) {
        layoutUiMode = activity.getResources().getConfiguration().screenWidthDp >= 600 ? MODE_WIDE : MODE_NORMAL;
    }

    public static int getLayoutUiMode() {
        return layoutUiMode;
    }
}
