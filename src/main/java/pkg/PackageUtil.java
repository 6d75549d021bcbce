package pkg;

import app.synergy4.CapabilityManager;

import device.settings.DeviceInfo2;
import device.settings.SettingDataController;

import drariro.setting.SettingFeature.SwitchState;

/**
 * The per-device cast setting this device stores (the "share_launcher" entries of the setting store,
 * as SettingHelper.queryDeviceSwitch reads them): a device with an entry is restricted by it, and
 * exempt while that entry is ON. The relay and share-launcher switches belong to the connectivity
 * package, so after one changes refreshState reloads that package's capabilities and sends them on.
 */
public abstract class PackageUtil {

    public static boolean isRestricted(String deviceId) {
        return SettingDataController.getInstance().getDeviceByFeature("share_launcher", deviceId) != null;
    }

    public static boolean isExempt(String deviceId) {
        DeviceInfo2 info = SettingDataController.getInstance().getDeviceByFeature("share_launcher", deviceId);
        return info != null && info.getStatus() == SwitchState.ON.getCode();
    }

    public static void refreshState() {
        CapabilityManager.getInstance().refresh("com.drariro.service");
    }
}
