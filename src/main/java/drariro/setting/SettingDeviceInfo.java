/*
 * Carries a device's id, type and name plus an optional raw map of extra properties, used to build
 * stored device records.
 */
package drariro.setting;

import java.util.HashMap;
import java.util.Map;

public class SettingDeviceInfo {

    public String deviceId;
    public int deviceType;
    public String deviceName;
    public Map extras;

    public SettingDeviceInfo(String deviceId, int deviceType, String deviceName) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Creates the map on the first call, so after any call to this hasExtras returns true, even if
     * nothing is ever put in the map.
     */
    public Map getExtras() {
        if (extras == null) {
            extras = new HashMap();
        }
        return extras;
    }

    /**
     * Checks for the map without creating it, which lets callers skip copying extras when none
     * were ever requested.
     */
    public boolean hasExtras() {
        return extras != null;
    }

    @Override
    public String toString() {
        return "SettingDeviceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceType=" + deviceType +
                ", deviceName='" + deviceName + '\'' +
                ", extras='" + extras + '\'' +
                '}';
    }
}
