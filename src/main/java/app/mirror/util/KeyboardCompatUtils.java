package app.mirror.util;

import android.content.Context;
import android.provider.Settings;

import com.xiaomi.mirror.MirrorLogger;

public abstract class KeyboardCompatUtils {
    public static int floatKeyboardMode = 0;

    public static void setFloatKeyboardMode(Context context, boolean z, int i) {
        // Only 1 and 2 are flag bits and toggle independently; any other i clears every flag. E.g.
        // mode 3 with z false and i 1 gives 2.
        if (i == 1 || i == 2) {
            floatKeyboardMode = z ? floatKeyboardMode | i : floatKeyboardMode & (~i);
        } else {
            floatKeyboardMode = 0;
        }
        boolean z2 = floatKeyboardMode > 0;
        MirrorLogger.debug3("KeyboardCompatUtils", "Enable:" + z2 + " FloatKeyboardMode:" + Integer.toBinaryString(floatKeyboardMode));
        String string = Settings.Secure.getString(context.getContentResolver(), "miui_keyboard_mode_floating");
        if (string == null) {
            string = "";
        }
        String packageName = context.getPackageName();
        // The setting lists package names each followed by ';'. Nothing is written when the
        // presence of this package already matches the enabled state.
        if (z2 == string.contains(packageName)) {
            return;
        }
        String str = packageName + ";";
        String replace = z2 ? string + str : string.replace(str, "");
        MirrorLogger.info3("KeyboardCompatUtils", "packageName: " + packageName + " enable: " + z2);
        Settings.Secure.putString(context.getContentResolver(), "miui_keyboard_mode_floating", replace);
    }
}
