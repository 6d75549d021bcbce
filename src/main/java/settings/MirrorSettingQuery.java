/*
 * Wraps a device's MAC, type and name into SettingDeviceInfo and asks the shared SettingHelper for
 * that device's switch state under the CAST feature.
 */
package settings;

import drariro.setting.SettingDeviceInfo;
import drariro.setting.SettingFeature;
import drariro.setting.SettingHelper;
import drariro.setting.SettingSwitchResult;

public abstract class MirrorSettingQuery {

    public static SettingSwitchResult queryCastSwitch(String mac, int type, String name) {
        SettingDeviceInfo deviceInfo = new SettingDeviceInfo(mac, type, name);
        return SettingHelper.getInstance().queryDeviceSwitch(SettingFeature.FeatureType.CAST, deviceInfo);
    }
}
