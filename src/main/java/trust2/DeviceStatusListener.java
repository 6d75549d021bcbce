/*
 * Receives the device status service's result for a device: a code and extra text.
 */
package trust2;

public interface DeviceStatusListener {
    void onResult(String deviceId, int code, String info);
}
