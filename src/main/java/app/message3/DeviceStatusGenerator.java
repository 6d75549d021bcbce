/*
 * Builds DeviceStatus2 snapshots of the local device from settings, user, car and capability
 * checks. The three factories differ in how they set the keyguard flag: read live, forced open, or
 * passed in by the caller. Every check is evaluated fresh on each call, so a snapshot reflects
 * state at the moment it is built and does not track later changes.
 */
package app.message3;

import drariro.setting.SettingHelper;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import app.common.SettingsUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MultiUserUtils;
import app.share.ShareMirrorManager;
import app.synergy4.CapabilityManager;

import car.CarAdapter;

public abstract class DeviceStatusGenerator {
    public static DeviceStatus2 createDeviceStatus() {
        DeviceStatus2 status = new DeviceStatus2();
        status.handOffStatus = isHandOffEnabled();
        status.desktopStatus = isDesktopConnected();

        status.carConnected = CarAdapter.isCarConnected();
        status.keyguardOpenStatus = isKeyguardOpen();
        status.connectivityService = SettingsUtils.isConnectivityServiceEnabled();
        status.multiUserStatus = MultiUserUtils.isCurrentUserOwner();
        status.screenFoldStatus = hasDesktopMode();

        status.skuOpen = true;
        status.supportSameDeviceConnect = isIPhoneMirrorCapable();
        status.supportExtra = isConnectivityReady();
        return status;
    }

    public static DeviceStatus2 createDeviceStatusForced() {
        DeviceStatus2 status = new DeviceStatus2();
        status.handOffStatus = isHandOffEnabled();
        status.desktopStatus = isDesktopConnected();

        status.carConnected = CarAdapter.isCarConnected();
        // Reports the keyguard as open whatever the real lock state is.
        status.keyguardOpenStatus = true;
        status.connectivityService = SettingsUtils.isConnectivityServiceEnabled();
        status.multiUserStatus = MultiUserUtils.isCurrentUserOwner();
        status.screenFoldStatus = hasDesktopMode();

        status.skuOpen = true;
        status.supportSameDeviceConnect = isIPhoneMirrorCapable();
        status.supportExtra = isConnectivityReady();
        return status;
    }

    /**
     * Only special devices can report true, and only when their screen is tiny; every other device
     * returns false.
     */
    public static boolean hasDesktopMode() {
        if (DeviceUtils2.isSpecialDevice()) {
            return DeviceUtils2.isTinyScreen();
        }
        return false;
    }

    /**
     * Needs both the connectivity service setting and the desktop mode switch; with the service
     * off this is false whatever the switch says.
     */
    public static boolean isDesktopConnected() {
        return SettingsUtils.isConnectivityServiceEnabled()
                && SettingHelper.getInstance().isDesktopModeSwitchOn();
    }

    /**
     * A missing secure setting counts as 1, so handoff is on by default as long as the
     * connectivity service is enabled.
     */
    public static boolean isHandOffEnabled() {
        return SettingsUtils.isConnectivityServiceEnabled()
                && SettingsUtils.getSecureInt(Mirror.getApp(), "pref_key_connectivity_relay_app_state",
                1) == 1;
    }

    /**
     * With no main service running, the keyguard is assumed to be open.
     */
    public static boolean isKeyguardOpen() {
        if (Mirror.getMainService() != null) {
            return !Mirror.getMainService().getDeviceStatusManager().isKeyguardLocked();
        }
        return true;
    }

    public static boolean isConnectivityReady() {
        return ShareMirrorManager.getInstance().isSupportDisableVelocityDevice();
    }

    public static boolean isDesktopMirrorReady() {
        return isDesktopConnected() && MultiUserUtils.isCurrentUserOwner();
    }

    /**
     * Tablets return false before the capability lookup, whose result is logged on every call.
     */
    public static boolean isIPhoneMirrorCapable() {
        if (!DeviceUtils2.isNotPad()) {
            return false;
        }
        boolean hasCapacity =
                CapabilityManager.getInstance().hasCapability("com.drariro.service",
                        "phone_to_phone");
        MirrorLogger.info3("DeviceStatusGenerator", "drariro has capability phone to phone: " + hasCapacity);
        return hasCapacity;
    }

    /**
     * Does not set supportSameDeviceConnect, which therefore stays false in this snapshot.
     */
    public static DeviceStatus2 createDeviceStatusWithKeyguard(boolean keyguardOpenStatus) {
        DeviceStatus2 status = new DeviceStatus2();
        status.handOffStatus = isHandOffEnabled();
        status.desktopStatus = isDesktopConnected();
        status.carConnected = CarAdapter.isCarConnected();
        status.keyguardOpenStatus = keyguardOpenStatus;
        status.connectivityService = SettingsUtils.isConnectivityServiceEnabled();
        status.multiUserStatus = MultiUserUtils.isCurrentUserOwner();
        status.screenFoldStatus = hasDesktopMode();
        status.skuOpen = true;
        status.supportExtra = isConnectivityReady();
        return status;
    }
}
