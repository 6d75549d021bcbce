/*
 * Wraps the per-device setting for the unlock feature: it reads and writes the switch through
 * SettingHelper and relays switch changes to registered SwitchStatusListeners. Setting codes and
 * listener status values are translated both ways: code 1 is status 1, code 2 is status -1, and
 * anything else is 0. Construction registers the change listener at once. getStatus needs a
 * trusted-device record for the id and returns 0 without one.
 */
package com.xiaomi.mirror.trust;

import drariro.setting.SettingDeviceInfo;
import drariro.setting.SettingFeature.FeatureType;
import drariro.setting.SettingHelper;
import drariro.setting.SettingSwitchResult;
import drariro.setting.SettingCallResult;
import drariro.setting.SwitchListener;

import android.text.TextUtils;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.message3.LyraUtils;
import app.mirror.util.SystemUtils;

public class TrustSettingManager {
    /**
     * This is a copy-on-write list, so listeners added during a dispatch do not disturb the
     * running loop, which iterates a snapshot.
     */
    public final List<SwitchStatusListener> listeners = new CopyOnWriteArrayList<>();

    public final SwitchListener switchListener = new SwitchListener() {
        @Override
        public void onSwitchChanged(FeatureType featureType, String deviceId, int switchStatus) {
            // Changes without a device id are dropped without notifying anyone.
            if (!TextUtils.isEmpty(deviceId)) {
                MirrorLogger.info3("TrustSettingManager", "onDeviceSwitchChanged: deviceId=" + deviceId + ", switchStatus=" + switchStatus);
                int status = toSwitchValue(switchStatus);
                for (SwitchStatusListener listener : listeners) {
                    listener.onSwitchChanged(deviceId, status);
                }
            }
        }
    };


    public TrustSettingManager() {
        SettingHelper.getInstance().registerSwitchListener(FeatureType.UNLOCK, switchListener);
    }

    public int toUnlockTypeMask(ArrayList<Integer> unlockTypes) {
        int unlockTypeMask = 0;
        for (Integer type : unlockTypes) {
            // Each type sets bit 1<<type: for example, types 0 and 2 give 1|4 = 5, and duplicates
            // add nothing. Java masks int shift counts to five bits, so a type of 32 sets bit 0
            // again.
            unlockTypeMask |= (1 << type);
        }
        return unlockTypeMask;
    }


    public int toDeviceStatus(int status) {
        int code = 0;
        switch (status) {
            // This is the inverse of toSwitchValue: -1 maps to code 2, and unexpected values fall
            // back to 0.
            case -1:
                code = 2;
                break;
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
        }
        return code;
    }

    public int toSwitchValue(int code) {
        int status = 0;
        switch (code) {
            case 1:
                status = 1;
                break;
            case 2:
                status = -1;
                break;
        }
        return status;
    }


    public int getStatus(String deviceId, ArrayList<Integer> unlockTypes) {
        int status = 0;
        TrustedDeviceInfo info = LyraUtils.getTrustedDeviceInfo(deviceId);
        if (info != null) {
            SettingDeviceInfo settingDeviceInfo = new SettingDeviceInfo(deviceId, info.g(), LyraUtils.displayName(info));
            // The supported unlock types are passed to the setting query as the decimal string of
            // their bit mask.
            settingDeviceInfo.getExtras().put("is_support_unlock_types", String.valueOf(toUnlockTypeMask(unlockTypes)));
            SettingSwitchResult result = SettingHelper.getInstance().queryDeviceSwitch(FeatureType.UNLOCK, settingDeviceInfo);
            if (result != null) {
                MirrorLogger.info3("TrustSettingManager", "getStatus: deviceId=" + deviceId + ", switchStatus=" + result.getSwitchState());
                status = toSwitchValue(result.getSwitchState().getCode());
            } else {
                MirrorLogger.info3("TrustSettingManager", "getStatus: deviceId=" + deviceId + ", result is null");
            }
        }
        return status;
    }

    public boolean isSupported() {
        // Support is gated on the OS version code from SystemUtils being at least 3.
        return SystemUtils.getOsVersionCode() >= 3;
    }

    public void addListener(SwitchStatusListener listener) {
        listeners.add(listener);
    }

    public void setStatus(String deviceId, int status) {
        int code = toDeviceStatus(status);

        SettingCallResult result = SettingHelper.getInstance().updateSwitch(FeatureType.UNLOCK, deviceId, code);
        MirrorLogger.info3("TrustSettingManager", "setStatus: deviceId=" + deviceId + ", status=" + status + ", code=" + result.getStatus());
    }
}
