/*
 * Queries the platform notification service for two things. checkFloat asks the status bar
 * notification content provider whether a package may show floating notifications. getService
 * lazily fetches the hidden INotificationManager binder through reflection and caches it.
 * getNotificationChannel uses that binder to read one channel. Each method returns false or null
 * on any failure instead of throwing.
 */
package com.xiaomi.mirror.notification;

import android.app.INotificationManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mirror.utils.ReflectUtil;

public class NotificationHelper {
    public static final String TAG = "NotificationHelper";
    public static final String PARM_CAN_SHOW_FLOAT = "canShowFloat";
    public static final String METHOD_CAN_FLOAT = "canFloat";

    public static final String PARM_PACKAGE = "package";

    public static final String PARM_CHANNEL_ID = "channel_id";

    public static final String URI = "content://statusbar.notification";

    public static INotificationManager sINotificationManager;

    /**
     * A null channel id asks about the package as a whole; a null result Bundle or any exception
     * yields false.
     */
    public static boolean checkFloat(Context context, String packageName) {
        boolean canFloat = false;
        Bundle bundle = new Bundle();
        bundle.putString(PARM_PACKAGE, packageName);
        bundle.putString(PARM_CHANNEL_ID, null);
        try {
            Bundle status = context.getContentResolver().call(Uri.parse(URI), METHOD_CAN_FLOAT, null, bundle);
            if (status != null)
                canFloat = status.getBoolean(PARM_CAN_SHOW_FLOAT);
        } catch (Exception e) {
            Log.d(TAG, "Error " + METHOD_CAN_FLOAT + " " + e);
        }
        return canFloat;
    }

    /**
     * The cached binder is checked and set without locking. When reflection fails the field stays
     * null, so the next call tries again.
     */
    public static INotificationManager getService() {
        if (sINotificationManager == null) {
            try {
                sINotificationManager = ReflectUtil.callStaticObjectMethod(NotificationManager.class,
                        INotificationManager.class, "getService", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sINotificationManager;
    }

    /**
     * Calls the four-argument getNotificationChannel(pkg, uid, channelId, conversationId) on the
     * cached binder; any exception is printed and null is returned.
     */
    public static NotificationChannel getNotificationChannel(String pkg, int uid, String channelId, String conversationId) {
        NotificationChannel notificationChannel = null;
        try {
            notificationChannel = ReflectUtil.callObjectMethod(getService(), NotificationChannel.class,
                    "getNotificationChannel", new Class[]{String.class, int.class, String.class, String.class},
                    pkg, uid, channelId, conversationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationChannel;
    }
}
