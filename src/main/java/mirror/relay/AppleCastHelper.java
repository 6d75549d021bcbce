/*
 * Keeps a static registry of linked Apple devices keyed by device id, plus the state of a single
 * Mac channel: whether it is active, whether it is mirroring, and which device owns it. A device
 * must be added with addIosDevice before onMacChannelCreate will mark the channel active for it.
 * Removing the device that owns the channel runs the release path first. Release always tells the
 * package reporter and the input controller. It clears the channel state unless the device counts
 * as an iPhone and, when the Lyra manager is initialized, that manager is also active.
 */
package mirror.relay;

import android.text.TextUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.mirror.util.NotificationUtils;
import app.share2.InstalledPackageReporter;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.cast.IslandUtils;

import control.input.InputController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 苹果手机投屏共用类
 */
public abstract class AppleCastHelper {
    private static final String TAG = "AppleCastHelper";

    /**
     * 该终端联动到的苹果设备
     */
    public static Map deviceMap;

    /**
     * MAC通道是否存在
     */
    public static boolean macChannelActive;

    /**
     * Set when the channel opens for a device the registry classes as an iPad; cleared on release.
     */
    public static boolean macMirroring;

    /**
     * MAC联动的设备
     */
    public static String macDeviceId;

    /**
     * The map is created lazily on the first add, and synchronized keeps two first adds from each
     * creating one. Adding the same id again replaces the earlier entry.
     */
    public static synchronized void addIosDevice(TrustedDeviceInfo deviceInfo) {
        MirrorLogger.info3(TAG, "addIosDevice: " + deviceInfo.e());
        String deviceId = deviceInfo.e();
        if (deviceMap == null) {
            deviceMap = new ConcurrentHashMap<String, TrustedDeviceInfo>();
        }
        deviceMap.put(deviceId, deviceInfo);
    }

    /**
     * The channel release runs before the map entry is removed, because onMacChannelRelease looks
     * the device up in the map.
     */
    public static void removeIosDevice(String deviceId) {
        MirrorLogger.info3(TAG, "removeIosDevice: " + deviceId);

        // MAC断开联动
        if (TextUtils.equals(deviceId, macDeviceId)) {
            onMacChannelRelease(deviceId);
        }

        if (deviceMap != null) {
            deviceMap.remove(deviceId);
        }
    }

    /**
     * False for an empty id or before any device has been added.
     */
    public static boolean containsDevice(String deviceId) {
        if (null == deviceMap || TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "mDeviceMap is null or deviceId is empty , deviceId = " + deviceId
                    + ", deviceMap = " + deviceMap);
            return false;
        } else {
            return deviceMap.containsKey(deviceId);
        }
    }

    /**
     * True only for a registered device that LyraUtils classes as an iPhone.
     */
    public static boolean isDeviceAllowed(String deviceId) {
        if (null == deviceMap || TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "mDeviceMap is null or deviceId is empty , deviceId = " + deviceId
                    + ", deviceMap = " + deviceMap);
            return false;
        } else {
            TrustedDeviceInfo trustedDeviceInfo = (TrustedDeviceInfo) deviceMap.get(deviceId);
            if (null == trustedDeviceInfo) {
                return false;
            } else {
                return LyraUtils.isIphone(trustedDeviceInfo);
            }
        }
    }

    /**
     * True only for a registered device classed as an iPad; onMacChannelCreate uses this for
     * macMirroring.
     */
    public static boolean isDeviceTrusted(String deviceId) {
        if (null == deviceMap) {
            return false;
        } else {
            TrustedDeviceInfo trustedDeviceInfo = (TrustedDeviceInfo) deviceMap.get(deviceId);
            if (trustedDeviceInfo == null) return false;
            return LyraUtils.isIpad(trustedDeviceInfo);
        }
    }

    public static void onMacChannelRelease(String deviceId) {
        InstalledPackageReporter.getInstance().onPackageRemoved(deviceId);
        // MAC断开联动
        LyraManager mLyraMgr = LyraManager.getInstance();
        // Example: a registered iPhone with an initialized, active Lyra manager gives isOff true,
        // and the channel state is kept. If the manager is initialized but inactive, isOff turns
        // false and the state is cleared. If the manager is not initialized, isOff is just the
        // iPhone check.
        boolean isOff = isDeviceAllowed(deviceId);

        if (null != mLyraMgr && mLyraMgr.isInitialized()) {
            isOff = isOff & mLyraMgr.isActive();
        }

        if (isOff) {
            // 不处理
        } else if (containsDevice(deviceId)) {
            MirrorLogger.info3(TAG, "AppleCastHelper: " + deviceId);
            macChannelActive = false;
            macMirroring = false;
            macDeviceId = null;
            NotificationUtils.cancelScreenRecordNotification();
            MacDragHelper.getInstance().onMacChannelReleased(deviceId);
        }
        // The input controller is released on every call, whichever branch ran.
        InputController.getInstance().release();
    }

    /**
     * MAC通道被激活
     */
    public static void onMacChannelCreate(String deviceId) {
        // Unregistered ids are ignored, so addIosDevice must come first.
        if (containsDevice(deviceId)) {
            MirrorLogger.info3(TAG, "onMacChannelCreate: " + deviceId);
            macChannelActive = true;
            macMirroring = isDeviceTrusted(deviceId);
            macDeviceId = deviceId;
        }
    }

    public static boolean isMacChannelActive() {
        return macChannelActive;
    }

    public static boolean isMacMirroring() {
        return macMirroring;
    }

    public static void showMacMirroringNotice(String deviceId) {
        MirrorLogger.info3(TAG, "showMacMirroringNotice: " + deviceId);

        // When islands are supported, no notification is posted here.
        if (IslandUtils.isIslandSupported()) {
            return;
        }

        NotificationUtils.showScreenMirroringNotification(deviceId);
    }

    public static boolean isSupported() {
        return true;
    }
}
