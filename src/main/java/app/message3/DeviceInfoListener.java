package app.message3;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;

/**
 * Callbacks for a trusted device coming online or going offline.
 */
public interface DeviceInfoListener {
    void onDeviceOnline(TrustedDeviceInfo deviceInfo);

    void onDeviceOffline(TrustedDeviceInfo deviceInfo);
}
