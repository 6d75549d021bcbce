/*
 * Answers window questions for a package by resolving its launch intent to the launcher activity's
 * ActivityInfo, then reading its screen orientation or resize mode. Both public checks go through
 * launcherActivity, so a null package, a missing launch intent or an unresolved activity makes
 * either check return false.
 */
package session;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.xiaomi.mirror.Mirror;

/**
 * The window an app's launcher activity asks for, read from the package manager: a portrait-only
 * app opens in a portrait window, and an app that cannot be resized keeps the default window.
 */
public class PackageWindowStore {
    /**
     * Created with the class, so getInstance needs no lock and gives every thread the same store.
     */
    private static final PackageWindowStore INSTANCE = new PackageWindowStore();

    public static PackageWindowStore getInstance() {
        return INSTANCE;
    }

    public boolean shouldLaunchInPortraitMode(String packageName) {
        ActivityInfo info = launcherActivity(packageName);
        if (info == null) {
            return false;
        }
        // Example: SCREEN_ORIENTATION_SENSOR_PORTRAIT gives true, while UNSPECIFIED or any
        // landscape value falls through to false.
        int orientation = info.screenOrientation;
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public boolean shouldUseDefaultWindow(String packageName) {
        ActivityInfo info = launcherActivity(packageName);
        return info != null && info.resizeMode == ActivityInfo.RESIZE_MODE_UNRESIZEABLE;
    }

    private ActivityInfo launcherActivity(String packageName) {
        if (packageName == null) {
            return null;
        }
        PackageManager pm = Mirror.getApp().getPackageManager();
        // Null when the package is not installed or has no launcher entry, which ends the lookup
        // before resolving.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return null;
        }
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        return resolveInfo == null ? null : resolveInfo.activityInfo;
    }
}
