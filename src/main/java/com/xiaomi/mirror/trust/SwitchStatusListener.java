package com.xiaomi.mirror.trust;

/**
 * Status uses the values produced by TrustSettingManager.toSwitchValue.
 */
public interface SwitchStatusListener{
    //0:未知 1：打开  -1：关闭
    void onSwitchChanged(String deviceId, int status);
}
