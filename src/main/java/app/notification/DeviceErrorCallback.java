/*
 * Failure listener for the device-info lookup that CustomNotificationReceiver starts. It logs the
 * error code and message, then posts a task to the main handler that shows the exit dialog under
 * the unknown-device name.
 */
package app.notification;

import android.content.Context;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import connect.service.PendingResult;

public class DeviceErrorCallback implements PendingResult.FailureListener {

    public final CustomNotificationReceiver receiver;
    public final Context context;

    public DeviceErrorCallback(CustomNotificationReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        MirrorLogger.error3("NotificationBroadcastReceiver", "get deviceInfo error, i:" + errorCode + ", s:" + errorMessage);
        Mirror.getApp().getMainHandler().post(new ShowUnknownDeviceTask(this));
    }

}
