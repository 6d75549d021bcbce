/*
 * Reacts to trusted-device and business-service callbacks by keeping DeviceInfoCache, remote
 * device status, connection state, the status bar and settings in step. Device discovery and
 * service removal go through isDeviceSupported, which filters by region and device type, and then
 * refresh the cache entry. Service additions accept devices that LyraUtils reports as Android pad
 * or car in the same region, and may parse a status from the service data. Service state changes
 * run a full teardown that clears the cache entry, status, terminal and Lyra connection. A single
 * shared instance is reached through getInstance.
 */
package app.channel;

import networking.TrustedDeviceManager;

import app.lyra.ConnectHelper;

import car.cast.DeviceInfoCache;

import android.text.TextUtils;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;

import java.util.BitSet;

import app.lyra2.LyraServiceManager;

import app.mirror.util.FusionUtils;
import app.mirror.util.MirrorUtils;
import app.mirror.util.DeviceCenterUtils;
import app.mirror.util.HexUtils;
import app.mirror.util.DeviceUtils2;

import app.message3.RemoteDeviceStatusManager;
import app.message3.DeviceStatus2;
import app.message3.LyraUtils;

import connect.service.DeviceType;

import drariro.setting.SettingDeviceInfo;
import drariro.setting.SettingHelper;

import app.support.MiCloudConfig;

import app.lyra3.LyraManager;

import car.CarIslandManager;

import app.statusbar2.StatusBarHelper;

public class ServiceProcessor implements ServiceInfoListener {
    public static ServiceProcessor getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The nested holder keeps one instance, created when the holder class is first initialized.
     */
    public abstract static class InstanceHolder {
        public static final ServiceProcessor instance = new ServiceProcessor();

        public static ServiceProcessor getInstance() {
            return instance;
        }
    }

    /**
     * Returns false for null or for a device whose e() value fails the region check. A device
     * already in the cache passes; otherwise its g() value must equal the ordinal of
     * DeviceType.MI_AUTOMOTIVE.
     */
    public final boolean isDeviceSupported(TrustedDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return false;
        }
        if (!LyraServiceManager.isSameRegion(deviceInfo.e())) {
            MirrorLogger.info3(ServiceProcessor.class.getSimpleName(), deviceInfo.e() + " is inconsistent with the current device region, ignore it");
            return false;
        } else if (DeviceInfoCache.getInstance().getDeviceInfoMap().containsKey(deviceInfo.e())) {
            return true;
        } else {
            return deviceInfo.g() == DeviceType.MI_AUTOMOTIVE.ordinal();
        }
    }

    @Override
    public void onTrustedDeviceFound(TrustedDeviceInfo deviceInfo) {
        handleDeviceChanged(deviceInfo);
    }

    @Override
    public void onServiceAdded(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
        handleServiceOnline(serviceInfo, deviceInfo);
    }

    /**
     * Any service state change is handled as the service going offline, with the state passed on
     * as the reason.
     */
    @Override
    public void onServiceStateChanged(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo, int state) {
        handleServiceOffline(serviceInfo, deviceInfo, state);
    }

    /**
     * Removal takes the same path as a changed service: it refreshes the cache and the status from
     * the service data.
     */
    @Override
    public void onServiceRemoved(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
        handleServiceChanged(serviceInfo, deviceInfo);
    }

    public final void handleDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
        MirrorLogger.debug3(ServiceProcessor.class.getSimpleName(), "onDeviceChanged " + trustedDeviceInfo);
        if (isDeviceSupported(trustedDeviceInfo)) {
            // put returns the entry previously cached under the same key, which is used to detect
            // a name change. On first discovery it is null, so no name update or broadcast
            // follows.
            TrustedDeviceInfo deviceInfoOld = (TrustedDeviceInfo) DeviceInfoCache.getInstance().getDeviceInfoMap().put(trustedDeviceInfo.e(), trustedDeviceInfo);
            // When j() returns true, a connection from the pad is started for this device.
            if (trustedDeviceInfo.j()) {
                ConnectHelper.getInstance().connectCarFromPad(trustedDeviceInfo.e());
            }
            boolean hasDeviceNameChanged = deviceInfoOld != null && !TextUtils.equals(deviceInfoOld.f(), trustedDeviceInfo.f());
            // The current cast device gets a Lyra device-change notice on every call, and a mirror
            // devices broadcast only if its name changed.
            if (LyraUtils.isCurrentCastDevice(trustedDeviceInfo.e())) {
                DeviceCenterUtils.notifyDeviceChangedLyra(trustedDeviceInfo);
                if (hasDeviceNameChanged) {
                    MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), trustedDeviceInfo.e(), 1);
                }
            }
            if (hasDeviceNameChanged) {
                SettingDeviceInfo settingDeviceInfo = new SettingDeviceInfo(trustedDeviceInfo.e(), trustedDeviceInfo.g(), trustedDeviceInfo.f());
                SettingHelper.getInstance().updateDeviceName(settingDeviceInfo);
            }
        }
    }

    public final void handleServiceChanged(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
        MirrorLogger.debug3(ServiceProcessor.class.getSimpleName(), "onServiceChanged " + serviceInfo + ", device " + deviceInfo);
        // deviceInfo is dereferenced before isDeviceSupported checks it for null, so callers must
        // pass a non-null device.
        String deviceId = deviceInfo.e();
        if (isDeviceSupported(deviceInfo)) {
            DeviceInfoCache.getInstance().getDeviceInfoMap().put(deviceId, deviceInfo);
            updateDeviceStatus(deviceId, serviceInfo.getServiceData());
            if (LyraUtils.isCurrentCastDevice(deviceId)) {
                DeviceCenterUtils.notifyDeviceChangedLyra(deviceInfo);
            }
        } else {
            MirrorLogger.warn3(ServiceProcessor.class.getSimpleName(), "unknown device " + deviceInfo);
        }
    }

    public final void handleServiceOffline(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo, int reason) {
        MirrorLogger.debug3(ServiceProcessor.class.getSimpleName(), "onServiceOffline " + deviceInfo +
                ", reason:" + reason);
        String deviceId = deviceInfo.e();
        // The connected device is read once, before teardown, so the island, terminal and later
        // checks all compare against the device that was connected when the callback arrived.
        RemoteDevice connectedDevice = LyraManager.getInstance().getConnectedDevice();
        // The car island state is updated only on non-pad devices, and only when the offline
        // device is the connected one.
        if (DeviceUtils2.isNotPad() && connectedDevice != null
                && TextUtils.equals(connectedDevice.getDeviceId(), deviceId)) {
            CarIslandManager.getInstance().updateIslandState(deviceId, reason);
        }
        if (TextUtils.equals(deviceId, StatusBarHelper.getInstance().getCurrentDeviceId())) {
            MirrorLogger.debug3(ServiceProcessor.class.getSimpleName(), "service offline, close icon");
            StatusBarHelper.getInstance().updateIcon(deviceId, false);
        }
        DeviceInfoCache.getInstance().getDeviceInfoMap().remove(deviceId);
        // Once no devices remain cached, services are checked and restarted.
        if (DeviceInfoCache.getInstance().getDeviceInfoMap().isEmpty()) {
            FusionUtils.checkAndRestartServices();
        }
        // Reset the device status
        RemoteDeviceStatusManager.getInstance().updateRemoteDeviceStatus(deviceId, null);
        if (connectedDevice != null && TextUtils.equals(connectedDevice.getDeviceId(), deviceId)) {
            Terminal.removeInstance(connectedDevice.getDeviceId());
        }
        LyraUtils.updateDeviceStatus(deviceInfo, false, true, true);
        LyraUtils.disconnectDevice(deviceId);
        DeviceInfoCache.getInstance().getDeviceInfoMap().remove(deviceId);
        LyraManager.getInstance().disconnectDevice(deviceId);
        // Any pending connection attempt is cleared, whichever device went offline.
        ConnectHelper.getInstance().clearConnecting();
    }

    public final void handleServiceOnline(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
        MirrorLogger.debug3(ServiceProcessor.class.getSimpleName(), "onServiceOnline " + deviceInfo);
        if (TrustedDeviceManager.getInstance(Mirror.getApp()) != null) {
            MirrorLogger.debug3(ServiceProcessor.class.getSimpleName(), "localDeviceInfo: " + TrustedDeviceManager.getInstance(Mirror.getApp()).getLocalDevice());
        }
        // Cloud config is initialized on every service-online callback, before the device is
        // checked.
        MiCloudConfig.init(Mirror.getApp());
        if (deviceInfo == null) {
            MirrorLogger.warn3(ServiceProcessor.class.getSimpleName(), "deviceInfo is null");
        } else {
            boolean support = LyraUtils.isAndroidPadCar(deviceInfo);
            String deviceId = deviceInfo.e();
            // Support needs both the pad-or-car check and a matching region; if either fails, the
            // cache and settings are left untouched.
            if (support && !LyraServiceManager.isSameRegion(deviceId)) {
                MirrorLogger.info3(ServiceProcessor.class.getSimpleName(), deviceId + " is inconsistent with the current device region, ignore it");
                support = false;
            }
            if (support) {
                DeviceInfoCache.getInstance().getDeviceInfoMap().put(deviceId, deviceInfo);
                // serviceInfo is dereferenced here, so it must be non-null for a supported device.
                byte[] serviceData = serviceInfo.getServiceData();
                MirrorLogger.info3(ServiceProcessor.class.getSimpleName(), "car serviceData = " + HexUtils.toHexString(serviceData));
                // Status is parsed only for devices that are not Windows or common PCs and whose
                // service data has at least two bytes with a non-zero low nibble in the first
                // byte. For example, 0x21 gives 0x21 & 15 = 1 and is parsed, while 0x20 gives 0
                // and is skipped.
                if (!LyraUtils.isWindowsOrCommonPc(deviceInfo) && serviceData != null &&
                        serviceData.length >= 2 && BitSet.valueOf(new byte[]{serviceData[1]}) != null &&
                        (serviceData[0] & 15) > 0) {
                    DeviceStatus2 deviceStatus = DeviceStatus2.fromBytes(serviceData);
                    MirrorLogger.info3(ServiceProcessor.class.getSimpleName(), "car deviceStatus = " + deviceStatus);
                    RemoteDeviceStatusManager.getInstance().updateRemoteDeviceStatus(deviceId, deviceStatus);
                }
                if (deviceInfo.j()) {
                    ConnectHelper.getInstance().connectCarFromPad(deviceId);
                }
                // Unlike handleDeviceChanged, this writes the settings name on every online
                // callback, not only when the name changed.
                SettingDeviceInfo settingDeviceInfo = new SettingDeviceInfo(deviceInfo.e(), deviceInfo.g(), deviceInfo.f());
                SettingHelper.getInstance().updateDeviceName(settingDeviceInfo);
            }
        }
    }

    /**
     * Needs at least two bytes of service data. A null result from fromBytes skips the update, and
     * unlike the online path there is no low-nibble check.
     */
    public final void updateDeviceStatus(String deviceId, byte[] serviceData) {
        if (serviceData != null && serviceData.length >= 2) {
            DeviceStatus2 deviceStatus = DeviceStatus2.fromBytes(serviceData);
            MirrorLogger.debug3(ServiceProcessor.class.getSimpleName(), "from " + deviceId + ", deviceStatus=" + deviceStatus);
            if (deviceStatus != null) {
                RemoteDeviceStatusManager.getInstance().updateRemoteDeviceStatus(deviceId, deviceStatus);
            }
        }
    }
}
