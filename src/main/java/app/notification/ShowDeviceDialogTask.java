/*
 * Main-thread task posted by DeviceFoundCallback that shows the receiver's exit dialog named after
 * the found device. It passes no PC terminal, so exiting goes through the Lyra share path.
 */
package app.notification;

import com.xiaomi.continuity.netbus.DeviceInfo;

public class ShowDeviceDialogTask implements Runnable{
    public final DeviceFoundCallback callback;
    public final DeviceInfo deviceInfo;

    public ShowDeviceDialogTask(DeviceFoundCallback callback, DeviceInfo deviceInfo){
        this.callback = callback;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        callback.receiver.showExitDialog(callback.context, deviceInfo.getDeviceName(), null);
    }
}
