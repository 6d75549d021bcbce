/*
 * Mutable holder of one synced pair: device id, key and value are strings that stay null until
 * their setters run.
 */
package app.distdata;

/**
 * One synced key/value pair of a device's distributed data.
 */
public class SyncEntity {
    private String deviceId;
    private String key;
    private String value;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
