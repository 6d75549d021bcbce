/*
 * Holds the application context and channel set by init for static lookup by the updater and rule
 * manager; both getters return null until init runs.
 */
package com.xiaomi.teg.config;

import android.content.Context;

public class GlobalHolder {

    private static Context sContext;
    private static String sChannel;

    public static void init(Context context, String channel) {
        sContext = context.getApplicationContext();
        sChannel = channel;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getChannel() {
        return sChannel;
    }

}
