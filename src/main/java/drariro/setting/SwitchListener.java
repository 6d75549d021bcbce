/*
 * Callback told when a device's switch status changes for a feature.
 */
package drariro.setting;

import drariro.setting.SettingFeature.FeatureType;

public interface SwitchListener {
    void onSwitchChanged(FeatureType featureType, String deviceId, int switchStatus);
}
