// Stand-in for the OS vendor UI library's layout mode helper (miuix.appcompat.app.LayoutUiModeHelper):
// the stand-in activities have no other layout modes to switch between, so setting one changes nothing.
package miuix.appcompat.app;

import android.app.Activity;

public class LayoutUiModeHelper {
    public static void autoSetLayoutUiMode(Activity activity) {
    }
}
