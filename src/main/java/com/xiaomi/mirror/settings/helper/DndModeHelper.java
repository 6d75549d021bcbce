/*
 * Stores the mirror do-not-disturb flag in Settings.Secure under miui_mirror_dnd_mode, as 1 for on
 * and 0 for off. resetDndMode writes 0, the same as enableDndMode(context, false).
 */
package com.xiaomi.mirror.settings.helper;

import android.content.Context;
import android.provider.Settings;

public class DndModeHelper {
    public static final String MIUI_MIRROR_DND_MODE = "miui_mirror_dnd_mode";

    public static void enableDndMode(Context context, boolean enable) {
        Settings.Secure.putInt(context.getContentResolver(), MIUI_MIRROR_DND_MODE,
                enable ? 1 : 0);
    }

    public static void resetDndMode(Context context) {
        Settings.Secure.putInt(context.getContentResolver(), MIUI_MIRROR_DND_MODE, 0);
    }
}
