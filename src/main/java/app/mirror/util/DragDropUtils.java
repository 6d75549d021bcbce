package app.mirror.util;

import android.text.TextUtils;
import com.xiaomi.mirror.Mirror;

/** Gates of subscreen drag-and-drop and screen mirroring, which come with OS version 2. */
public final class DragDropUtils {
    private DragDropUtils() {
    }

    public static boolean isScreenMirrorEnabled() {
        return SystemUtils.isVersionAtLeast2();
    }

    public static boolean isEnabled() {
        return isScreenMirrorEnabled();
    }

    /** True while fewer than {@code limit} screens are open, so one more may be opened. */
    public static boolean shouldBlockDrop(int count, int limit) {
        return count < limit;
    }

    /** A package that can be launched from the launcher and is not this app. */
    public static boolean isPackageAllowed(String packageName) {
        return !TextUtils.isEmpty(packageName) && !packageName.equals(Mirror.getApp().getPackageName())
                && MiscUtils.getMainActivity(Mirror.getApp(), packageName) != null;
    }
}
