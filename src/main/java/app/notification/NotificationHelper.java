/*
 * Gives static access to the system notification service through reflection, plus a query to the
 * status bar provider. getService fetches the hidden service binder once and caches it in a static
 * field. getNotificationChannel calls through that binder reflectively, and canFloat asks the
 * provider whether a package may show floating notifications. All three swallow failures and fall
 * back to null or false.
 */
package app.notification;

import android.app.INotificationManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.mirror.util.ReflectionUtils;

public abstract class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    public static INotificationManager notificationService;

    public static NotificationChannel getNotificationChannel(String callingPackage, int userId, String packageName, String channelId) {
        try {
            INotificationManager iNotificationManager = getService();
            // Any exception from the reflective call is printed and turned into a null result.
            return (NotificationChannel) ReflectionUtils.invokeMethod(iNotificationManager, NotificationChannel.class,
                    "getNotificationChannel", new Class[]{String.class, int.class, String.class, String.class },
                    new Object[]{callingPackage, userId, packageName, channelId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static INotificationManager getService() {
        // A failed lookup leaves the field null, so the next call tries again.
        if (notificationService == null) {
            try {
                notificationService = (INotificationManager) ReflectionUtils.invokeStaticMethodWithClass(NotificationManager.class, INotificationManager.class,
                        "getService", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notificationService;
    }

    public static boolean canFloat(Context context, String pkg) {
        Bundle bundle = new Bundle();
        bundle.putString("package", pkg);
        // channel_id is sent as null. The answer is false when the provider returns no bundle or
        // the call throws.
        bundle.putString("channel_id", null);
        try {
            Bundle result = context.getContentResolver().call(Uri.parse("content://statusbar.notification"), "canFloat", null, bundle);
            if (result != null) {
                return result.getBoolean("canShowFloat");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error canFloat " +e);
        }
        return false;
    }

}
