/*
 * Sends a broadcast to the Settings package carrying a boolean red-dot state. clearRedDot logs a
 * message and then sends false.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import app.debug.DebugLogger;

public abstract class RedDotUtils {
    public static void clearRedDot(Context context) {
        DebugLogger.log("SettingsRedDotHelper", "Push red dot removed");
        sendSettingsNotification(Boolean.FALSE, context);
    }

    public static void sendSettingsNotification(Boolean show, Context context) {
        Intent intent = new Intent("miui.intent.action.SETTINGS_NOTIFICATION_RECEIVER");
        // setPackage limits delivery to receivers in that one package.
        intent.setPackage("com.android.settings");
        intent.putExtra("settings_notification_state", show);
        context.sendBroadcast(intent);
    }
}
