/*
 * Reports whether the companion connect service declares no-resident support in its manifest
 * metadata. The answer is computed once and then cached for every later call.
 */
package app.mirror.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

public abstract class IdmNoResidentUtils {
    public static final Object LOCK = new Object();

    public static volatile boolean initialized;
    public static volatile boolean supportNoResident;

    public static boolean isSupportNoResident() {
        // Double-checked locking: the volatile flag lets later calls skip the lock, and the second
        // check keeps two racing threads from querying twice.
        if (!initialized) {
            synchronized (LOCK) {
                if (!initialized) {
                    supportNoResident = queryNoResidentSupport();
                    initialized = true;
                }
            }
        }
        return supportNoResident;
    }

    public static boolean queryNoResidentSupport() {
        // Android 12 and older report no support; a missing package, null metadata or any other
        // failure also becomes false through the catch.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            return false;
        }
        try {
            Context context = Mirror.getApp();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo("com.xiaomi.mi_connect_service", PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData.getBoolean("support_idm_no_resident", false);
        } catch (Exception e) {
            MirrorLogger.error3("IDMNoResidentUtils", e.toString());
            return false;
        }
    }
}
