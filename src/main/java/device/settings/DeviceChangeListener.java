package device.settings;

/**
 * Callbacks fired by SettingDataController.dispatchChange. feature is the path segment after
 * /deviceInfo/. When triggered by the content observer, they run on the main thread.
 */
public interface DeviceChangeListener {
    /**
     * for adding device
     */
    void onDeviceAdded(String feature, DeviceInfo2 device);

    /**
     * for updating device
     *
     * @param deviceName device name
     */
    void onDeviceNameUpdated(String feature, String deviceId, String deviceName);

    /**
     * for updating device status
     */
    void onDeviceStatusUpdated(String feature, String deviceId, int status);

    /**
     * for updating device lastUsedTime
     *
     * @param lastUsedTime device timestamp
     */
    void onDeviceUsedTimeUpdated(String feature, String deviceId, long lastUsedTime);

    /**
     * for delete device
     */
    void onDeviceDeleted(String feature, String deviceId);


}
