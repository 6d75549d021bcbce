/*
 * Mirrors nearby devices into the device center, a registry reached through the content resolver,
 * from two sources: IDM terminals and Lyra trusted devices. Each notify method first drops cases
 * that should not be written, such as null input, a lite local device, and checks specific to its
 * source. It then builds, on a named background task, a DeviceInfo in category nearby with state 1
 * and the miui+ protocol tag. The IDM path writes directly, while the Lyra path hands the builder
 * to AddOrUpdateDeviceTask on the shared executor. deleteControlDevice removes an entry under the
 * same task name the Lyra path uses.
 */
package app.mirror.util;

import devicecenter.DeviceCenterClient;
import app.common.ExecutorUtils;

import android.text.TextUtils;

import com.miui.circulate.device.api.DeviceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;

import java.net.InetAddress;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import car.CarAdapter;

public abstract class DeviceCenterUtils {
    /**
     * 根据IDM终端信息更新设备中心中的设备。
     */
    public static void notifyDeviceChangedIdm(Terminal terminal) {
        if (terminal == null) {
            MirrorLogger.debug3("DeviceCenterUtils", "terminal is null");
            return;
        }

        // A pad does not list PC-like terminals, so they are never written from a pad.
        if (DeviceUtils2.isPad() && terminal.isPcLike()) {
            return;
        }

        if (DeviceUtils2.isLiteDevice()) {
            MirrorLogger.debug3("DeviceCenterUtils", "local is lite, not update device");
            return;
        }

        MirrorLogger.debug3("DeviceCenterUtils", "notify device change based idm, deviceId = " + terminal.getDeviceId());

        // The filters run on the caller's thread. The terminal's fields are read inside the task,
        // so they reflect its state when the task runs.
        Mirror.runNamedTask("writeControlIDM", () -> {
            final String deviceId = terminal.getDeviceId();
            final DeviceInfo.Builder builder = new DeviceInfo.Builder()
                    .setId(terminal.getTerminalId())
                    .setTitle(terminal.getDisplayName())
                    .setCategory("nearby")
                    .setDeviceType(toDeviceType(terminal.getOs()))
                    .setState(1);
            // A MAC is set only for pad-car terminals that report one.
            if (terminal.isPadCar() && terminal.getMacAddress() != null) {
                builder.setMac(terminal.getMacAddress());
            }
            final InetAddress address = terminal.getAddress();
            if (address != null && address.getHostAddress() != null) {
                builder.putPrivateData("ip", address.getHostAddress());
            }
            builder.putPrivateData("sameAccount", terminal.isAccountActive());
            // The btHash private field is filled from the terminal's local IP value. Below,
            // bluetoothMac is skipped when it is null or the all-zero address.
            if (terminal.getLocalIp() != null) {
                builder.putPrivateData("btHash", terminal.getLocalIp());
            }
            if (terminal.getBluetoothMac() != null && !TextUtils.equals(terminal.getBluetoothMac(), "00:00:00:00:00:00")) {
                builder.putPrivateData("bluetoothMac", terminal.getBluetoothMac());
            }
            builder.putPrivateData("protocolType", "miui+");

            // Failures are caught and only logged, so a bad write does not escape the background
            // task.
            try {
                DeviceCenterClient.addOrUpdateDevice(Mirror.getApp().getContentResolver(), builder.build());
            } catch (Exception e) {
                MirrorLogger.debug3("DeviceCenterUtils", "notifyDeviceBasedIDMUpdate fail " + deviceId);
            }
        });
    }

    /**
     * Maps an OS string to a device-center type. Only AndroidPadCar is renamed (to Car), the other
     * known names pass through, and anything else becomes Unknown. A null argument throws, as
     * switching on a null String does in Java.
     */
    public static String toDeviceType(String deviceType) {
        switch (deviceType) {
            case "AndroidPad":
                return "AndroidPad";
            case "Windows":
                return "Windows";
            case "AndroidPhone":
                return "AndroidPhone";
            case "AndroidPadCar":
                return "Car";
            default:
                return "Unknown";
        }
    }

    /**
     * 根据Lyra设备信息更新设备中心中的设备。
     */
    public static void notifyDeviceChangedLyra(TrustedDeviceInfo trustedDeviceInfo) {
        if (trustedDeviceInfo == null) {
            MirrorLogger.debug3("DeviceCenterUtils", "trustedDeviceInfo is null");
            return;
        }

        final String deviceId = trustedDeviceInfo.e();
        // Three gates must pass before any write: the remote must be allowed online, the local
        // device must not be lite, and the local connection switch must be on.
        if (!LyraUtils.isRemoteNeedOnline(deviceId)) {
            MirrorLogger.debug3("DeviceCenterUtils", "remote device can't online, deviceId is: " + deviceId);
            return;
        }

        if (DeviceUtils2.isLiteDevice()) {
            MirrorLogger.debug3("DeviceCenterUtils", "local is lite, not update device");
            return;
        }

        if (!LyraUtils.isLocalConnectionEnabled()) {
            MirrorLogger.debug3("DeviceCenterUtils", "local switch is off state");
            return;
        }

        MirrorLogger.debug3("DeviceCenterUtils", "notify device change based lyra, deviceId = " + trustedDeviceInfo.e());

        Mirror.runNamedTask("writeControl", () -> {
            DeviceInfo.Builder builder = new DeviceInfo.Builder()
                    .setId(deviceId)
                    .setTitle(LyraUtils.displayName(trustedDeviceInfo))
                    .setCategory("nearby")
                    .setDeviceType(typeNameFromCode(trustedDeviceInfo.g()))
                    .setState(1)
                    .putPrivateData("protocolType", "miui+");

            // For pad-car devices, the MAC comes from the label of the currently connected Lyra
            // device. This applies only when Lyra is connected and that device's id equals
            // deviceId. sameAccount is set true for these devices either way.
            if (LyraUtils.isAndroidPadCar(trustedDeviceInfo)) {
                if (CarAdapter.isLyraConnected()) {
                    RemoteDevice connectedDevice = LyraManager.getInstance().getConnectedDevice();
                    if (connectedDevice != null && TextUtils.equals(connectedDevice.getId(), deviceId)) {
                        builder.setMac(connectedDevice.getLabel());
                    }
                }
                builder.putPrivateData("sameAccount", true);
            }

            try {
                // The write is queued again onto the executor rather than run inline. The catch
                // therefore covers only submission, not the device-center call itself.
                ExecutorUtils.getExecutor().execute(new AddOrUpdateDeviceTask("addOrUpdateDevice", builder));
            } catch (Exception e) {
                MirrorLogger.debug3("DeviceCenterUtils", "notifyDeviceBasedLyraUpdate fail " + deviceId);
            }
        });
    }

    /**
     * Maps the integer code: 1 phone, 2 pad, 4 Windows, 8 Car. Any other value, for example 3,
     * gives Unknown because codes are matched exactly, not combined.
     */
    public static String typeNameFromCode(int type) {
        switch (type) {
            case 1:
                return "AndroidPhone";
            case 2:
                return "AndroidPad";
            case 4:
                return "Windows";
            case 8:
                return "Car";
            default:
                return "Unknown";
        }
    }

    /**
     * Only the lite check applies here; unlike the notify paths, deletion needs no online or
     * switch checks.
     */
    public static void deleteControlDevice(String deviceId) {
        if (DeviceUtils2.isLiteDevice()) {
            MirrorLogger.debug3("DeviceCenterUtils", "local is lite, not delete device");
            return;
        }

        Mirror.runNamedTask("writeControl", () -> {
            try {
                DeviceCenterClient.deleteDevice(Mirror.getApp().getContentResolver(), deviceId);
            } catch (Exception e) {
                MirrorLogger.debug3("DeviceCenterUtils", "deleteControlDevice fail " + deviceId);
            }
        });
    }
}
