/*
 * Server error tied to one device: it keeps the device id and a device type that is never null or
 * empty.
 */
package account.error;

import android.text.TextUtils;

public class DeviceServerException extends ServerException {

    public final String deviceId;
    public final String deviceType;

    public DeviceServerException(int code, String desc, String deviceId, String deviceType) {
        super(code, desc);
        this.deviceId = deviceId;
        // A null or empty deviceType falls back to "manMachine", so getDeviceType always returns a
        // non-empty value.
        this.deviceType = TextUtils.isEmpty(deviceType) ? "manMachine" : deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
