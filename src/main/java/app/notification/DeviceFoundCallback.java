/*
 * Success listener for the device-info lookup that CustomNotificationReceiver starts. It casts the
 * result to DeviceInfo and posts a task to the main handler that shows the exit dialog named after
 * that device.
 */
package app.notification;

import android.content.Context;

import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.mirror.Mirror;

import connect.service.PendingResult;

public class DeviceFoundCallback implements PendingResult.SuccessListener {

    public final CustomNotificationReceiver receiver;
    public final Context context;

    public DeviceFoundCallback(CustomNotificationReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void onSuccess(Object result) {
        // A result that is not a DeviceInfo throws here.
        DeviceInfo deviceInfo = (DeviceInfo) result;
        postDeviceDialog(deviceInfo);
    }

    public void postDeviceDialog(DeviceInfo deviceInfo) {
        Mirror.getApp().getMainHandler().post(new ShowDeviceDialogTask(this,deviceInfo));
    }
}
