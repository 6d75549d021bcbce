/*
 * Identifies the device by comparing Build.DEVICE with two fixed codenames, and takes tablet
 * status from a platform build flag; isTabletDevice only forwards to isTablet.
 */
package app.common;

import android.os.Build;
import android.text.TextUtils;

public abstract class DeviceUtils2 {

    public static boolean isYunluoDevice() {
        return TextUtils.equals(Build.DEVICE, "yunluo");
    }

    public static boolean isTurnerDevice() {
        return TextUtils.equals(Build.DEVICE, "turner");
    }

    public static boolean isTablet() {
        return miui.os.Build.IS_TABLET;
    }

    public static boolean isTabletDevice() {
        return isTablet();
    }
}
