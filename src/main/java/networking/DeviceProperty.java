/*
 * Enumerates the device properties a caller can name, and exposes each constant's position as an
 * int index; TrustedDeviceManager.queryProperty compares its network argument against
 * PropBuildRegion's index.
 */
package networking;

public enum DeviceProperty {
    PropIpAddr,
    PropBtAddr,
    PropP2PAddr,
    PropSupportP2P,
    PropSupportRfcomm,
    PropSupportNogroup,
    PropOSType,
    PropProductID,
    PropLyraVersion,
    PropScreenState,
    PropSupportLinkData,
    PropBuildRegion,
    PropUserId,
    PropMarketName,
    PropIsBindDevice,
    PropModelName,
    PropSupportBleAdvMerge,
    PropWifiSwitch,
    PropWifiConnectStatus,
    PropBleSwitch,
    PropLyraSwitch,
    PropDeviceName,
    PropUniDid,
    PropMarketAndModelName,
    PropFeaturesId,
    PropUid,
    PropIsTopologyDirectLink,
    PropSupportBleApple,
    PropSupportRemote,
    PropOSVersion,
    PropSupportCloudService,
    PropDeviceIdBase64,
    PropSupportContinuousBleApple,
    PropRealDeviceName,
    PropDeviceIdBase64NonUrlSafe,
    PropOriginUserId,
    PropSupportWifiAware,
    PropHasSameMaster,
    PropGetMasterDeviceId,
    PropSupportDualCoreWear;

    private DeviceProperty() {
    }

    /**
     * Returns a new array holding all 40 constants in declaration order, so a caller can change
     * its copy without affecting other callers.
     */
    public static DeviceProperty[] allKeys() {
        return new DeviceProperty[]{PropIpAddr, PropBtAddr, PropP2PAddr, PropSupportP2P, PropSupportRfcomm, PropSupportNogroup, PropOSType, PropProductID, PropLyraVersion, PropScreenState, PropSupportLinkData, PropBuildRegion, PropUserId, PropMarketName, PropIsBindDevice, PropModelName, PropSupportBleAdvMerge, PropWifiSwitch, PropWifiConnectStatus, PropBleSwitch, PropLyraSwitch, PropDeviceName, PropUniDid, PropMarketAndModelName, PropFeaturesId, PropUid, PropIsTopologyDirectLink, PropSupportBleApple, PropSupportRemote, PropOSVersion, PropSupportCloudService, PropDeviceIdBase64, PropSupportContinuousBleApple, PropRealDeviceName, PropDeviceIdBase64NonUrlSafe, PropOriginUserId, PropSupportWifiAware, PropHasSameMaster, PropGetMasterDeviceId, PropSupportDualCoreWear};
    }

    /**
     * The index is the ordinal, so inserting or reordering constants shifts every later index;
     * PropIpAddr is 0 and PropBuildRegion is 11.
     */
    public int getIndex() {
        return this.ordinal();
    }
}
