/*
 * Continuation for CheckRemoteDeviceStatusTask. Once the device status binder is set, it passes
 * deviceId, listener, type and quickMode to checkRemoteDeviceStatusInner, whose last parameter is
 * showUI.
 */
package trust2;

public class CheckRemoteDeviceStatusRunnable implements Runnable {
    public final CheckRemoteDeviceStatusTask task;

    public CheckRemoteDeviceStatusRunnable(CheckRemoteDeviceStatusTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CheckRemoteDeviceStatusTask checkRemoteDeviceStatusTask = this.task;
        TrustServiceImpl.checkRemoteDeviceStatusNow(checkRemoteDeviceStatusTask.owner, this.task.deviceId, this.task.listener, this.task.type, this.task.quickMode);
    }
}
