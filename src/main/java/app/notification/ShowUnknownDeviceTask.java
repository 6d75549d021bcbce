/*
 * Main-thread task posted by DeviceErrorCallback that shows the receiver's exit dialog under a
 * fixed unknown-device label.
 */
package app.notification;

public class ShowUnknownDeviceTask implements Runnable {

    public final DeviceErrorCallback callback;

    public ShowUnknownDeviceTask(DeviceErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.receiver.showExitDialog(callback.context, "未知", null);
    }
}
