/*
 * Tracks, per device id, whether its secondary displays may open without another unlock. A device
 * is marked unlocked when the remote keyguard reports it unlocked, or when a phone unlock succeeds
 * while a sub-screen is open. Closing a sub-screen records the close time and clears the mark once
 * no sub-screen remains. canUnlockSubScreen allows reopening while the device is marked, or within
 * the grace window after the last recorded close, and marks the device again in that case. State
 * lives in two in-memory maps keyed by device id, and times come from SystemClock.elapsedRealtime.
 */
package com.xiaomi.mirror.trust;

import android.os.SystemClock;
import android.view.Display;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.HashMap;
import java.util.Map;

import app.mirror.util.DeviceUtils2;

public class SubScreenUnlockManager {
    public static volatile SubScreenUnlockManager instance;
    private final static String TAG = "SubScreenOpenWithLockManager";
    // 上次已经解锁过的设备，副屏关闭后 10分钟内均可再次解锁
    private final static long TIME_THRESHOLD_ = 60 * 1000 * 10;

    public static SubScreenUnlockManager getInstance() {
        if (instance == null) {
            synchronized (SubScreenUnlockManager.class) {
                if (instance == null) {
                    instance = new SubScreenUnlockManager();
                }
            }
        }
        return instance;
    }

    // 存储每个设备上次副屏关闭的时间点 单位为毫秒
    public final Map<String, Long> lastCloseTimes = new HashMap<>();
    // 存储每个设备是否是解锁状态
    public final Map<String, Boolean> unlockedDevices = new HashMap<>();

    // 判断是否可以解锁副屏
    public boolean canUnlockSubScreen(String deviceId) {
        // The identity test against Boolean.TRUE works because put(..., true) autoboxes to the
        // cached Boolean.TRUE. A missing entry (null) and false both fall through.
        if (Boolean.TRUE == unlockedDevices.get(deviceId)) {
            MirrorLogger.debug3(TAG, "deviceId: " + deviceId + ", there is at least one sub screen running, canUnlockSubScreen true");
            return true;
        }
        long lastCloseTime = lastCloseTimes.getOrDefault(deviceId, 0L);
        // Zero means no close has been recorded, since only onDisplayClosed writes this map.
        if (lastCloseTime == 0L) {
            MirrorLogger.debug3(TAG, "deviceId: " + deviceId + ", it has never been used, canUnlockSubScreen false");
            return false;
        }
        long elapsedSinceClose = SystemClock.elapsedRealtime() - lastCloseTime;
        long minutes = elapsedSinceClose / 1000 / 60;
        MirrorLogger.debug3(TAG, "deviceId: " + deviceId + ", it has been " + minutes + " minutes since last time subScreen closed");
        // Example: a close at 1,000,000 ms and a current time of 1,300,000 ms give 300,000 ms,
        // logged as 5 minutes. That is under 600,000, so the device is marked unlocked again and
        // true is returned.
        if (elapsedSinceClose < TIME_THRESHOLD_) {
            MirrorLogger.debug3(TAG, "deviceId: " + deviceId + ", canUnlockSubScreen true");
            unlockedDevices.put(deviceId, true);
            return true;
        }
        MirrorLogger.debug3(TAG, "deviceId: " + deviceId + ", canUnlockSubScreen false");
        return false;
    }

    // 当副屏关闭时，更新上次关闭时间
    public void onDisplayClosed(String deviceId, int displayId) {
        // mainScreen 关闭，直接返回
        if (displayId == Display.DEFAULT_DISPLAY)
            return;
        // The close time is recorded only while the device is still marked unlocked. It must be
        // written before the flag is cleared below, or this check would skip it.
        if (Boolean.TRUE == unlockedDevices.get(deviceId)) {
            MirrorLogger.debug3(TAG, "onDisplayClosed, deviceId: " + deviceId);
            lastCloseTimes.put(deviceId, SystemClock.elapsedRealtime());
        } else {
            MirrorLogger.debug3(TAG, "onDisplayClosed, but the phone has never been unlocked");
        }
        // Phones count open sub-screen activities and pads count relays. The flag is cleared only
        // when none are left, so closing one of several sub-screens keeps the device unlocked.
        if (DeviceUtils2.isNotPad()) {
            if (!SinkViewController.getInstance().hasSubScreenActivity()) {
                unlockedDevices.put(deviceId, false);
            }
        } else {
            if (MirrorController.getInstance().getRelayCount() == 0) {
                unlockedDevices.put(deviceId, false);
            }
        }
    }

    // 当有副屏打开时，判断该副屏是解锁状态还是锁定状态
    public void onKeyguardChanged(String deviceId, int displayId) {
        // mainScreen 锁定状态变化 直接返回
        if (displayId == Display.DEFAULT_DISPLAY) {
            return;
        }
        // Only an explicit false marks the device unlocked. True or null leaves the entry as it
        // is, so a locked keyguard never clears an existing mark here.
        if (Boolean.FALSE == MirrorController.getInstance().getRemoteKeyGuardLockStatus(deviceId)) {
            MirrorLogger.debug3(TAG, "deviceId: " + deviceId + ", keyguardLocked: false");
            unlockedDevices.put(deviceId, true);
        } else {
            MirrorLogger.debug3(TAG, "deviceId: " + deviceId + ", keyguardLocked: true");
        }
    }

    // 当副屏打开时，手机解锁鉴权成功时调用
    public void onPhoneUnlocked(String deviceId) {
        boolean subScreenUnLocked = false;
        if (DeviceUtils2.isNotPad()) {
            subScreenUnLocked = SinkViewController.getInstance().hasSubScreenActivity();
        } else {
            subScreenUnLocked = MirrorController.getInstance().getRelayCount() > 0;
        }
        // Without an open sub-screen the unlock is ignored, and this method never clears the mark.
        if (subScreenUnLocked) {
            unlockedDevices.put(deviceId, true);
            MirrorLogger.debug3(TAG, "onPhoneUnlocked, deviceId: " + deviceId + ", subScreenUnLocked: true");
        }
    }
}
