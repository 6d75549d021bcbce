/*
 * Classifies the running device by checking its codename against two fixed lists, one for phones
 * and one for tablets. The list is chosen either from a caller's type argument or from the
 * miui.os.Build tablet flag, and the codename is fetched once and cached.
 */
package app.mirror.util;

import android.text.TextUtils;

import java.util.ArrayList;

import app.synergy4.DeviceInfoHelper;
import miui.os.Build;

public abstract class DeviceCompat {
    public static final ArrayList phoneDevices;
    public static final ArrayList tabletDevices;

    public static String cachedDeviceName;

    static {
        phoneDevices = new ArrayList<>();
        tabletDevices = new ArrayList<>();
        phoneDevices.add("mona");
        phoneDevices.add("gauguin");
        phoneDevices.add("gauguinpro");
        phoneDevices.add("lisa");
        phoneDevices.add("zijin");
        phoneDevices.add("ziyi");
        phoneDevices.add("redwood");
        phoneDevices.add("garnet");
        phoneDevices.add("amethyst");
        phoneDevices.add("flourite");
        tabletDevices.add("dizi");
        tabletDevices.add("yunluo");
    }

    public static String getDeviceName() {
        // A null or empty cached name is fetched again on each call, so a helper that returns
        // empty is retried.
        if (TextUtils.isEmpty(cachedDeviceName)) {
            cachedDeviceName = DeviceInfoHelper.getDeviceCodename();
        }
        return cachedDeviceName;
    }

    public static boolean isDeviceUnlisted(String device, int type) {
        // Only type 1 selects the tablet list; every other value checks the phone list.
        if (type == 1) {
            return !tabletDevices.contains(device);
        }
        return !phoneDevices.contains(device);
    }

    public static int getDeviceType() {
        if (isCurrentDeviceUnlisted()) {
            return 3;
        }
        return 2;
    }

    public static boolean isCurrentDeviceUnlisted() {
        if (Build.IS_TABLET) {
            return !tabletDevices.contains(getDeviceName());
        }
        return !phoneDevices.contains(getDeviceName());
    }
}
