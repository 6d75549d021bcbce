package app.message3;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;

/**
 * Callbacks for a trusted device being added or removed.
 */
public interface DeviceInfoListener {
    void onDeviceAdded(TrustedDeviceInfo deviceInfo);

    void onDeviceRemoved(TrustedDeviceInfo deviceInfo);
}
