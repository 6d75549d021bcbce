package app.mirror.util;

import com.xiaomi.mirror.RemoteDevice;

/**
 * Whether a peer's protocol version has the send-app and relay screens (version 1 on, the same
 * gate RelayAppLocalHelper uses before it sends a relay message in the newer form).
 */
public final class DeviceVersionUtils {
    private DeviceVersionUtils() {
    }

    public static boolean isVersionSupported(RemoteDevice device) {
        return device != null && device.getVersion() >= 1;
    }
}
