/*
 * Returns fixed service identity values. It reports a debug package only when debug logging was
 * enabled and the caller is one of three sample packages.
 */
package connect.service;

import android.content.Context;
import android.util.Log;

public abstract class ServiceConstants {

    /**
     * Read once at class load, so later changes to the log setting are not seen until the process
     * restarts.
     */
    public static final boolean debugLogEnabled = Log.isLoggable("lyra.l1.demo", Log.DEBUG);

    public static String getVersionName() {
        return "5.1.144.10.0104166";
    }
    public static int getVersionCode(Context context) {
        return 5001144;
    }

    public static int getProtocolVersion() {
        return 0;
    }

    public static String getServicePackage() {
        return "com.xiaomi.mi_connect_service";
    }

    public static boolean isDebugPackage(Context context) {
        String packageName = context.getPackageName();
        return debugLogEnabled && (packageName.equals("com.xiaomi.continuity.sample")
                || packageName.equals("com.lyra.l1manual") || packageName.equals("com.lyra.l1automatic"));
    }
}
