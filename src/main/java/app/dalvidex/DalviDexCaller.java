/*
 * Calls one fixed content-provider authority and returns its Bundle, or null when the call throws
 * a NullPointerException or IllegalArgumentException. It can also make the call only when a fixed
 * process name appears in the running-process list.
 */
package app.dalvidex;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

public abstract class DalviDexCaller {
    public static Bundle callProvider(ContentResolver cr, String method, String arg, Bundle extra) {
        try {
            return cr.call("com.xiaomi.mis.callprovider", method, arg, extra);
        } catch (NullPointerException | IllegalArgumentException e) {
            // The provider may be missing
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the context is null or the process is not listed, so callers cannot tell a
     * skipped call from a provider that returned null.
     */
    public static Bundle callProviderIfRunning(Context cxt, String method, String arg, Bundle extra) {
        if (cxt != null && isMisRunning(cxt)) {
            return callProvider(cxt.getContentResolver(), method, arg, extra);
        }
        return null;
    }

    /**
     * Process names must match exactly, and a null list from ActivityManager counts as not
     * running.
     */
    public static boolean isMisRunning(Context cxt) {
        ActivityManager activityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.processName.equals("com.xiaomi.mis")) {
                return true;
            }
        }
        return false;
    }
}
