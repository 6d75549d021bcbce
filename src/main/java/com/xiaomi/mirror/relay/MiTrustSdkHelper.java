/*
 * Wraps TrustSdk calls for mirroring. It checks a remote device's security status and removes that
 * device's mirror window or display when the status is flagged, and it starts remote password
 * checks. After a successful password check, RemotePasswordCallback may record deviceId and
 * lockedTime here. onKeyguardChanged then shows the unlock island only if the keyguard goes away
 * within five seconds of that, and it clears both fields either way.
 */
package com.xiaomi.mirror.relay;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.concurrent.TimeUnit;

import app.message3.LyraUtils;
import trust.TrustSdk;
import com.xiaomi.mirror.cast.IslandUtils;
import com.xiaomi.mirror.sink.SinkViewController;

public class MiTrustSdkHelper {

    public static MiTrustSdkHelper getInstance() {
        return TrustSdkHelperHolder.getInstance();
    }

    /**
     * Device whose password check succeeded while the screen stayed locked. onKeyguardChanged and
     * reset clear it to an empty string.
     */
    public String deviceId;
    /**
     * elapsedRealtime in milliseconds at the moment that device was recorded; 0 after a reset or a
     * keyguard change.
     */
    public volatile long lockedTime;

    /**
     * These static setters return the value they store. RemotePasswordCallback calls them from a
     * runnable posted to the main thread.
     */
    public static String setDeviceId(MiTrustSdkHelper helper, String deviceId) {
        helper.deviceId = deviceId;
        return deviceId;
    }

    public static long setLockedTime(MiTrustSdkHelper helper, long lockedTime) {
        helper.lockedTime = lockedTime;
        return lockedTime;
    }

    /**
     * Devices that LyraUtils does not know are skipped with no trust check. The callback runs
     * onDangerousState only when securityLevel is 1 and the reported trustId equals the requested
     * id, so a result for another device is ignored.
     */
    public final void checkRemoteDeviceStatus(String remoteDeviceId, Runnable onDangerousState) {
        if (!LyraUtils.isDeviceKnown(remoteDeviceId)) {
            MirrorLogger.debug3("MiTrustSDKHelper", "not lyra device, IGNORE. " + remoteDeviceId);
        } else {
            TrustSdk.getInstance().checkRemoteDeviceStatus(remoteDeviceId, (trustId, securityLevel, hint) -> {
                MirrorLogger.debug3("MiTrustSDKHelper", "checkRemoteDeviceStatus result " + trustId + " securityLevel " + securityLevel + " hint " + hint);
                if (securityLevel == 1) {
                    if (TextUtils.equals(remoteDeviceId, trustId)){
                        MirrorLogger.debug3("MiTrustSDKHelper", "dangerous device " + remoteDeviceId + ", close mirror.");
                        onDangerousState.run();
                    }
                }
            }, 2, true);
        }
    }

    public void checkRemoteDeviceStatusWhenStartMirror(String remoteDeviceId) {
        MirrorLogger.debug3("MiTrustSDKHelper", "checkRemoteDeviceStatusWhenStartMirror " + remoteDeviceId);
        checkRemoteDeviceStatus(remoteDeviceId, () -> {
            // By the time the callback runs, the sink window may belong to another device, so it
            // is closed only if the flagged device is still the sink.
            if (TextUtils.equals(remoteDeviceId, SinkViewController.getInstance().getSinkDeviceId())) {
                SinkViewController.getInstance().dismissDesktopSinkWindow();
            }
        });
    }

    public void checkRemoteDeviceStatusWhenStartMirrorDisplay(String remoteDeviceId) {
        MirrorLogger.debug3("MiTrustSDKHelper", "checkRemoteDeviceStatusWhenStartMirrorDisplay " + remoteDeviceId);
        checkRemoteDeviceStatus(remoteDeviceId, () -> {
            MirrorDisplayHelper.getInstance().removeDisplay(remoteDeviceId);
        });
    }

    public void callRemotePassword(String deviceId) {
        callRemotePasswordWithMode(deviceId, 1);
    }

    public void callRemotePasswordWithMode(String deviceId, int mod) {
        MirrorLogger.debug3("MiTrustSDKHelper", "trustSdkCallRemotePassword() deviceId: " + deviceId + ", mod: " + mod);
        TrustSdk.getInstance().callRemotePassword(deviceId, new RemotePasswordCallback(this, deviceId), 0, mod);
    }

    public void onKeyguardChanged(boolean keyguardShowing) {
        Mirror.runOnMainThread(() -> {
            // Example: lockedTime 100000 and a current time of 103500 give 3500 ms, which is
            // within the 5000 ms limit, so the island is shown when the keyguard is hidden. After
            // a reset, deviceId is empty, so nothing is shown.
            long lockedElapsedTime = SystemClock.elapsedRealtime() - lockedTime;
            MirrorLogger.debug3("MiTrustSDKHelper", "onKeyguardChanged: " + keyguardShowing + " mDeviceId " + deviceId + " waitedTime " + lockedElapsedTime);
            if (!TextUtils.isEmpty(deviceId) && !keyguardShowing && lockedElapsedTime <= TimeUnit.SECONDS.toMillis(5)) {
                IslandUtils.showUnlockIsland(Mirror.getApp(), deviceId);
            }
            // Cleared on every keyguard change, whether or not the island was shown, so one
            // recorded unlock gives at most one island.
            deviceId = "";
            lockedTime = 0;
        });
    }

    public void reset() {
        // Posted to the main thread like onKeyguardChanged, so a reset and a keyguard change are
        // applied in the order they were posted.
        Mirror.runOnMainThread(() -> {
            MirrorLogger.debug3("MiTrustSDKHelper", "reset");
            deviceId = "";
            lockedTime = 0;
        });
    }

    /**
     * The JVM runs the holder's class initialization once, on first use, so every caller gets the
     * same helper.
     */
    public abstract static class TrustSdkHelperHolder{
        public static final MiTrustSdkHelper instance = new MiTrustSdkHelper();
        public static MiTrustSdkHelper getInstance(){
            return instance;
        }
    }
}
