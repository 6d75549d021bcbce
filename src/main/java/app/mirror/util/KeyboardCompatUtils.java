/*
 * Keeps a process-wide floating keyboard mode made of two bit flags and mirrors it into the secure
 * setting "miui_keyboard_mode_floating". That setting is a list of package names, each followed by
 * ";". When any bit is set this app's own package is added to the list, and when no bit is set it
 * is removed.
 */
package app.mirror.util;

import android.content.Context;
import android.provider.Settings;

import com.xiaomi.mirror.MirrorLogger;

public abstract class KeyboardCompatUtils {
    /**
     * Shared bit set; setFloatKeyboardMode only ever sets bits 1 and 2, so values range from 0 to
     * 3.
     */
    public static int floatKeyboardMode = 0;

    public static void setFloatKeyboardMode(Context context, boolean enable, int flag) {
        // Only 1 and 2 are flag bits and toggle independently; any other flag clears every flag. E.g.
        // mode 3 with enable false and flag 1 gives 2.
        if (flag == 1 || flag == 2) {
            floatKeyboardMode = enable ? floatKeyboardMode | flag : floatKeyboardMode & (~flag);
        } else {
            floatKeyboardMode = 0;
        }
        boolean enabled = floatKeyboardMode > 0;
        MirrorLogger.debug3("KeyboardCompatUtils", "Enable:" + enabled + " FloatKeyboardMode:" + Integer.toBinaryString(floatKeyboardMode));
        String floatingPackages = Settings.Secure.getString(context.getContentResolver(), "miui_keyboard_mode_floating");
        if (floatingPackages == null) {
            floatingPackages = "";
        }
        String packageName = context.getPackageName();
        // The setting is written only when its membership differs from the mode. For example,
        // enabled with the package already listed returns here.
        if (enabled == floatingPackages.contains(packageName)) {
            return;
        }
        String entry = packageName + ";";
        // Enabling "pkg" against "a.b;" gives "a.b;pkg;"; disabling removes every "pkg;"
        // occurrence.
        String newValue = enabled ? floatingPackages + entry : floatingPackages.replace(entry, "");
        MirrorLogger.info3("KeyboardCompatUtils", "packageName: " + packageName + " enable: " + enabled);
        Settings.Secure.putString(context.getContentResolver(), "miui_keyboard_mode_floating", newValue);
    }
}
