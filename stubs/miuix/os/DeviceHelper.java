// Stand-in for the OS vendor UI library's device form helper (miuix.os.DeviceHelper). The form
// (0 phone, 3/5 fold, 4 flip) comes from system property "persist.sys.device_form_type", so a run can
// set it; tiny and wide screens are judged from the context's current configuration.
package miuix.os;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemProperties;

public class DeviceHelper {
    public static int detectType(Context context) {
        return SystemProperties.getInt("persist.sys.device_form_type", 0);
    }

    public static boolean isTinyScreen(Context context) {
        Configuration c = context.getResources().getConfiguration();
        return c.smallestScreenWidthDp < 320;
    }

    public static boolean isWideScreen(Context context) {
        Configuration c = context.getResources().getConfiguration();
        return c.screenWidthDp >= 600;
    }
}
