/*
 * Reads and writes one int in the private "Mirror" preferences, and returns 1000 when nothing has
 * been stored yet.
 */
package app.mirror.util;

import android.content.Context;

/** Keeps the last island notification id across process restarts (NotificationUtils counts 1000..2000). */
public final class IslandIdStore {
    private static final String PREFS = "Mirror";
    private static final String KEY = "island_notification_id";

    private IslandIdStore() {
    }

    public static int getIslandNotificationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 1000);
    }

    public static void setIslandNotificationId(Context context, int id) {
        // apply writes to disk in the background, so an id set just before the process dies may
        // not survive.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, id).apply();
    }
}
