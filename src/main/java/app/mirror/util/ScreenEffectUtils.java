/*
 * Calls the display-feature manager's setScreenEffect through reflection. The class and both
 * Method handles are cached in static fields, so each is looked up only until it is found once.
 * Any failure, such as the class being absent on the device, is logged and swallowed, and the
 * screen effect is left unchanged.
 */
package app.mirror.util;

import com.xiaomi.mirror.MirrorLogger;

import java.lang.reflect.Method;

public abstract class ScreenEffectUtils {
    public static Class displayFeatureClass = null;
    public static Method setEffectMethod = null;
    public static Method getInstanceMethod = null;

    public static String logTag = "SFUtil";

    public static void setScreenEffect(int mode, int value) {
        try {
            if (displayFeatureClass == null) {
                displayFeatureClass = Class.forName("miui.hardware.display.DisplayFeatureManager");
            }
            if (getInstanceMethod == null) {
                getInstanceMethod = displayFeatureClass.getMethod("getInstance");
            }
            if (setEffectMethod == null) {
                setEffectMethod = displayFeatureClass.getMethod("setScreenEffect", int.class, int.class);
            }
            // getInstance is static, so it is invoked with a null receiver; the instance itself is
            // fetched on every call rather than cached.
            Object displayFeature = getInstanceMethod.invoke(null);
            setEffectMethod.invoke(displayFeature, mode, value);
            MirrorLogger.info3(logTag, "setScreenEffect mode:" + mode + ",value:" + value);
        } catch (Exception e) {
            MirrorLogger.error3(logTag, "setScreenEffect error");
            e.printStackTrace();
        }
    }
}
