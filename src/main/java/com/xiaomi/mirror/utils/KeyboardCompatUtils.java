/*
 * Checks for installed input methods and switches this app in or out of the floating and separate
 * keyboard modes. Each mode is a Settings.Secure string of package names, each followed by a
 * semicolon. The setters append or remove this app's entry only when its presence differs from the
 * wanted state. Floating mode follows the shared static bit mask sFloatKeyboardFlag, so it stays
 * on while either window or fullscreen still asks for it.
 */
package com.xiaomi.mirror.utils;

import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;

import java.util.List;

public class KeyboardCompatUtils {
    public static final String TAG = "KeyboardCompatUtils";

    public static final String IME_SOUGO_ID = "com.sohu.inputmethod.sogou.xiaomi/.SogouIME";
    public static final String IME_BAIDU_ID = "com.baidu.input_mi/.ImeService";
    public static final String IME_ifly_ID = "com.iflytek.inputmethod.miui/.FlyIME";

    public static final String KEY_KEYBOARD_MODE_FLOATING = "miui_keyboard_mode_floating";
    public static final String KEY_KEYBOARD_MODE_SEPARATE = "miui_keyboard_mode_separate";

    public static final int KEYBOARD_FLAG_RESET = 0;
    public static final int KEYBOARD_FLAG_WINDOW = 1;
    public static final int KEYBOARD_FLAG_FULLSCREEN = 2;
    public static int sFloatKeyboardFlag = 0;

    /**
     * Matches full ids in the package/.Service form of the constants above against the installed
     * input methods.
     */
    public static boolean isIMEById(String id) {
        List<InputMethodInfo> list = Mirror.getInstance().getInputMethodManager().getInputMethodList();
        for (InputMethodInfo info : list) {
            if (id.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the window and fullscreen flags flip a single bit, and any other flag clears the mask
     * whatever enable says. For example, enabling window gives 1, adding fullscreen gives 3, and
     * disabling window leaves 2, so floating stays on. After that, enable is replaced by the
     * mask's state.
     */
    public static void setFloatingKeyboard(Context context, boolean enable, int flag) {
        if (flag == KEYBOARD_FLAG_WINDOW || flag == KEYBOARD_FLAG_FULLSCREEN) {
            if (enable) {
                sFloatKeyboardFlag = sFloatKeyboardFlag | flag;
            } else {
                sFloatKeyboardFlag = sFloatKeyboardFlag & ~flag;
            }
        } else {
            sFloatKeyboardFlag = KEYBOARD_FLAG_RESET;
        }

        enable = sFloatKeyboardFlag > 0;
        Logs.d(TAG, "Enable:" + enable + " FloatKeyboardMode:" + Integer.toBinaryString(sFloatKeyboardFlag));
        String value = android.provider.Settings.Secure.getString(context.getContentResolver(),
                KEY_KEYBOARD_MODE_FLOATING);
        String packageName = context.getPackageName();
        if (value == null) {
            value = "";
        }

        // Nothing is written when presence already matches, and the check looks for the bare
        // package name.
        if (enable == value.contains(packageName)) {
            return;
        }

        String packFr = packageName + ";";
        if (enable) {
            value = value.concat(packFr);
        } else {
            value = value.replace(packFr, "");
        }

        Logs.i(TAG, "packageName: " + packageName + " enable: " + enable);
        android.provider.Settings.Secure.putString(context.getContentResolver(), KEY_KEYBOARD_MODE_FLOATING,
                value);
    }

    public static void setSeparateKeyboard(Context context, boolean enable) {
        String value = android.provider.Settings.Secure.getString(context.getContentResolver(),
                KEY_KEYBOARD_MODE_SEPARATE);
        String packageName = context.getPackageName();
        if (value == null) {
            value = "";
        }

        if (enable == value.contains(packageName)) {
            return;
        }

        String packFr = packageName + ";";
        if (enable) {
            value = value.concat(packFr);
        } else {
            value = value.replace(packFr, "");
        }

        Logs.i(TAG, "packageName: " + packageName + " enable: " + enable);
        android.provider.Settings.Secure.putString(context.getContentResolver(), KEY_KEYBOARD_MODE_SEPARATE,
                value);
    }
}
