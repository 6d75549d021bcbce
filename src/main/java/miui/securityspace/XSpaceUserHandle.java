/*
 * Answers XSpace queries with fixed results, whatever the arguments: no package or uid is reported
 * as in XSpace.
 */
package miui.securityspace;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class XSpaceUserHandle {
    public static final int USER_XSPACE = 999;

    public static boolean isAppInXSpace(Context context, String packageName) {
        return false;
    }

    public static boolean isUidBelongtoXSpace(int uid) {
        return false;
    }

    /**
     * Gives null rather than originIcon, so callers must cope with a missing icon.
     */
    public static Drawable getXSpaceIcon(Context context, Drawable originIcon) {
        return null;
    }
}
