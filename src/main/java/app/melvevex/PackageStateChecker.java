/*
 * Reports whether one service of one package can run. The package must exist and be enabled, and
 * the service must be found and report itself enabled.
 */
package app.melvevex;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;

public abstract class PackageStateChecker {

    public static boolean isServiceEnabled(Context context, String pkgName, String className) {
        try {
            PackageManager pkgManager = context.getPackageManager();
            ApplicationInfo applicationInfo = pkgManager.getApplicationInfo(pkgName, 0);
            if (applicationInfo == null) return false;
            if (!applicationInfo.enabled) {
                return false;
            }
            ComponentName name = new ComponentName(pkgName, className);
            // GET_DISABLED_COMPONENTS returns a disabled service rather than hiding it, so
            // isEnabled() makes the decision. A missing package or service ends in
            // NameNotFoundException and false.
            ComponentInfo info = pkgManager.getServiceInfo(name, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA);
            return (info != null) && (info.isEnabled());
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
