// Stand-in for the OS vendor framework's build flags (miui.os.Build). Each flag is read from a system
// property when the class loads, so a run can set them: IS_TABLET from "ro.build.characteristics"
// containing "tablet"; IS_INTERNATIONAL_BUILD/IS_GLOBAL_BUILD from "ro.product.mod_device" ending in
// "_global"; IS_ALPHA_BUILD from it ending in "_alpha"; IS_STABLE_VERSION from
// "ro.build.version.incremental" starting with "V" or "OS"; IS_MIUI from "ro.miui.ui.version.code" set.
// IS_TABLET is not final, so a test can make the host a tablet after the class loaded.
package miui.os;

import android.os.SystemProperties;

public class Build extends android.os.Build {
    private static final String MOD_DEVICE = SystemProperties.get("ro.product.mod_device", "");

    public static boolean IS_TABLET = SystemProperties.get("ro.build.characteristics", "").contains("tablet");
    public static final boolean IS_INTERNATIONAL_BUILD = MOD_DEVICE.endsWith("_global");
    public static final boolean IS_GLOBAL_BUILD = IS_INTERNATIONAL_BUILD;
    public static final boolean IS_ALPHA_BUILD = MOD_DEVICE.endsWith("_alpha");
    public static final boolean IS_STABLE_VERSION = SystemProperties.get("ro.build.version.incremental", "").matches("^(V|OS)\\d.*");
    public static final boolean IS_MIUI = !SystemProperties.get("ro.miui.ui.version.code", "").isEmpty();

    public static String getRegion() {
        return SystemProperties.get("ro.miui.region", IS_INTERNATIONAL_BUILD ? "" : "CN");
    }
}
