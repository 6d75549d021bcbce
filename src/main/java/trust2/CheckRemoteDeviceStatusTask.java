/*
 * Executor job behind checkRemoteDeviceStatus. It uses the device status service rather than
 * remote auth, querying at once if that binder exists and otherwise queuing the query behind the
 * service's bind.
 */
package trust2;

public class CheckRemoteDeviceStatusTask implements Runnable {
    public final String deviceId;
    public final DeviceStatusListener listener;
    public final TrustServiceImpl owner;
    /**
     * quickMode holds the caller's showUI flag. It is not the quick-mode setting used by
     * getSupportStatus.
     */
    public final boolean quickMode;
    public final int type;

    public CheckRemoteDeviceStatusTask(TrustServiceImpl owner, String deviceId, DeviceStatusListener listener, int type, boolean quickMode) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.listener = listener;
        this.type = type;
        this.quickMode = quickMode;
    }

    @Override
    public void run() {
        CheckRemoteDeviceStatusRunnable runnable = new CheckRemoteDeviceStatusRunnable(this);
        if (TrustServiceImpl.getDeviceStatusService(this.owner) == null) {
            TrustServiceImpl.bindDeviceStatus(this.owner, runnable);
        } else {
            runnable.run();
        }
    }
}
