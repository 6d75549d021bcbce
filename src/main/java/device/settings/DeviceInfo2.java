/*
 * Holds one device's id, type, name, status, last-used time and an optional JSON string of extra
 * properties. Instances are made only through DeviceInfoBuilder.build, because the constructor is
 * private. The constructor copies the builder's fields, so later builder changes don't affect
 * objects already built. After building, only deviceProperties can change, through
 * setDeviceProperty, which parses, updates and re-serializes that JSON.
 */
package device.settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogPrinter;

public class DeviceInfo2 {
    private String deviceId;
    private int deviceType;
    private String deviceName;
    private int status;
    private long lastUsedTime;
    /**
     * Either null or the text of a JSON object; SettingDataController sends it to the provider as
     * "extra".
     */
    private String deviceProperties = null;

    private DeviceInfo2(DeviceInfoBuilder builder) {
        deviceId = builder.deviceId;
        deviceType = builder.deviceType;
        deviceName = builder.deviceName;
        status = builder.status;
        lastUsedTime = builder.lastUsedTime;
        deviceProperties = builder.deviceProperties;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceProperties() {
        return deviceProperties;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Merges one key into the stored JSON, starting a fresh object when nothing is stored and
     * overwriting an existing key. For example, {"a":"1"} with ("b","2") becomes
     * {"a":"1","b":"2"}. If the stored text is not a valid JSON object, the error is logged and
     * deviceProperties stays unchanged.
     */
    public void setDeviceProperty(String key, String value) {
        try {
            JSONObject object;
            if (deviceProperties == null) {
                object = new JSONObject();
            } else {
                object = new JSONObject(deviceProperties);
            }
            object.put(key, value);
            deviceProperties = object.toString();
        } catch (JSONException e) {
            LogPrinter.error("DeviceInfo", "setDeviceProperty: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        // deviceProperties is printed as raw JSON text; SettingDataManager logs each parsed device
        // through this.
        return "DeviceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", status=" + status +
                ", lastUsedTime=" + lastUsedTime +
                ", deviceProperties=" + deviceProperties +
                '}';
    }

    /**
     * A fluent builder: any field left unset keeps the Java default (null, 0 or 0L), so a device
     * built without setLastUsedTime reports 0.
     */
    public static class DeviceInfoBuilder {

        private String deviceId;
        private int deviceType;
        private String deviceName;
        private int status;
        private long lastUsedTime;
        private String deviceProperties;

        public DeviceInfoBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public DeviceInfoBuilder setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public DeviceInfoBuilder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public DeviceInfoBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        public DeviceInfoBuilder setLastUsedTime(long lastUsedTime) {
            this.lastUsedTime = lastUsedTime;
            return this;
        }

        public DeviceInfoBuilder setDeviceProperties(String deviceProperties) {
            this.deviceProperties = deviceProperties;
            return this;
        }

        /**
         * Each call creates a new DeviceInfo2 from the builder's current values, so one builder
         * can produce several devices.
         */
        public DeviceInfo2 build() {
            return new DeviceInfo2(this);
        }
    }
}
