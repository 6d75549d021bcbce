// Stand-in for the OS vendor UI library's build flags (miuix.os.Build): same flags as miui.os.Build,
// read from system properties so a run can set them.
package miuix.os;

public class Build extends android.os.Build {
    public static final boolean IS_TABLET = miui.os.Build.IS_TABLET;
    public static final boolean IS_INTERNATIONAL_BUILD = miui.os.Build.IS_INTERNATIONAL_BUILD;
    public static final boolean IS_GLOBAL_BUILD = miui.os.Build.IS_GLOBAL_BUILD;
    public static final boolean IS_ALPHA_BUILD = miui.os.Build.IS_ALPHA_BUILD;
    public static final boolean IS_STABLE_VERSION = miui.os.Build.IS_STABLE_VERSION;
    public static final boolean IS_MIUI = miui.os.Build.IS_MIUI;
}
