// Stand-in for the OS vendor framework's device feature table (miui.util.FeatureParser): each feature
// is read from system property "ro.feature.<name>", so a run can set them.
package miui.util;

import android.os.SystemProperties;

public class FeatureParser {
    public static String getString(String name) {
        String value = SystemProperties.get("ro.feature." + name, "");
        return value.isEmpty() ? null : value;
    }

    public static boolean getBoolean(String name, boolean def) {
        return SystemProperties.getBoolean("ro.feature." + name, def);
    }

    public static int getInteger(String name, int def) {
        return SystemProperties.getInt("ro.feature." + name, def);
    }
}
