/*
 * Checks whether a package is installed by asking the package manager for its info. A not-found
 * exception leaves the result false.
 */
package app.mirror.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.xiaomi.mirror.Mirror;

public abstract class PackageUtils {
    public static boolean isPackageInstalled(String pkg) {
        final Context context = Mirror.getApp();
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            installed = (info != null);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }
}
