/*
 * Turns a mirror do-not-disturb flag on or off by writing 1 or 0 to a secure system setting.
 */
package app.mirror;

import android.content.Context;
import android.provider.Settings;

public abstract class MirrorDndSettings {
    public static void clearDndMode(Context ctx) {
        setDndMode(ctx, false);
    }

    public static void setDndMode(Context ctx, boolean enable) {
        // Writing Settings.Secure requires WRITE_SECURE_SETTINGS; without it the call throws
        // SecurityException.
        Settings.Secure.putInt(ctx.getContentResolver(), "miui_mirror_dnd_mode", enable ? 1 : 0);
    }
}
