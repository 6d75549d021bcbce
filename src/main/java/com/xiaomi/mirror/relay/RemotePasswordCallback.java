/*
 * Handles the result of a remote password check that MiTrustSdkHelper.callRemotePasswordWithMode
 * starts for one device id. On success it either unlocks the screen lock controller or resets the
 * backlight timeout. Then, on the main thread, it either shows the unlock island at once or, if
 * the device is still locked, records the device and time in the owner so that onKeyguardChanged
 * can show the island later.
 */
package com.xiaomi.mirror.relay;

import android.os.SystemClock;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.cast.IslandUtils;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;
import control.input.InputController;
import trust2.PasswordCallback;

public class RemotePasswordCallback implements PasswordCallback {
    public final MiTrustSdkHelper owner;
    public final String deviceId;

    public RemotePasswordCallback(MiTrustSdkHelper owner, String deviceId) {
        this.owner = owner;
        this.deviceId = deviceId;
    }

    @Override
    public void onCancel(int type) {
        MirrorLogger.error3("MiTrustSDKHelper", "onCancel: code = " + type);
    }

    @Override
    public void onCheckResult(int status) {
        MirrorLogger.error3("MiTrustSDKHelper", "onCheckResult: code = " + status);
        // Only status 0 is acted on; cancels and all other statuses are only logged.
        if (status == 0) {
            boolean keyguardShowing = DeviceUtils2.isScreenOn(Mirror.getApp());
            MirrorLogger.info3("MiTrustSDKHelper", "onCheckResult: screenOn = " + keyguardShowing);
            // keyguardShowing holds the screen-on state. When the screen is off on a version where
            // isVersionAtLeast2 holds, the lock controller is set to unlocked; otherwise the
            // backlight off time is reset.
            if (!keyguardShowing && SystemUtils.isVersionAtLeast2()) {
                Mirror.getMainService().getScreenLockController().setLocked(false);
            } else {
                InputController.resetBacklightOffTime();
            }
            // Runs on the main thread, so the owner's fields are written in order with
            // MiTrustSdkHelper's own main-thread updates to them.
            Mirror.runOnMainThread(() -> {
                if (Mirror.getMainService().getScreenLockController().isLocked()) {
                    MirrorLogger.debug3("MiTrustSDKHelper", "device is still locked.");
                    MiTrustSdkHelper.setDeviceId(owner, deviceId);
                    MiTrustSdkHelper.setLockedTime(owner, SystemClock.elapsedRealtime());
                } else {
                    IslandUtils.showUnlockIsland(Mirror.getApp(), deviceId);
                }
            });
        }
    }
}
