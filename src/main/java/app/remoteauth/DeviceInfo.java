/*
 * Carries the device id and the quick-mode request for a status query. Quick mode is only sent
 * when that device already has a cached result.
 */
package app.remoteauth;

public class DeviceInfo {
    public String deviceId;
    public boolean quickMode;

    public String getDeviceId() {
        return this.deviceId;
    }

    public boolean isQuickMode() {
        return this.quickMode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setQuickMode(boolean quickMode) {
        this.quickMode = quickMode;
    }
}
