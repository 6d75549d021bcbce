// Stand-in for the OS vendor UI library's device class checks (miuix.device.DeviceUtils): fold from the
// device form (see miuix.os.DeviceHelper), lite and middle classes from system property
// "ro.config.device_class" ("lite_v1_stock_plus", "lite_v2", "middle"), so a run can set them.
package miuix.device;

import android.os.SystemProperties;

public class DeviceUtils {
    private static String deviceClass() {
        return SystemProperties.get("ro.config.device_class", "");
    }

    public static boolean isFoldDevice() {
        int type = SystemProperties.getInt("persist.sys.device_form_type", 0);
        return type == 3 || type == 5;
    }

    public static boolean isMiuiLiteV2() {
        return "lite_v2".equals(deviceClass());
    }

    public static boolean isLiteV1StockPlus() {
        return "lite_v1_stock_plus".equals(deviceClass());
    }

    public static boolean isMiuiMiddle() {
        return "middle".equals(deviceClass());
    }
}
