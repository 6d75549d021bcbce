// Stand-in for the connection service SDK's device/service presence callback (networking.DeviceServiceListener).
package networking;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

public interface DeviceServiceListener {
    void onDeviceUpdated(TrustedDeviceInfo deviceInfo);

    void onServiceAdded(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo);

    void onServiceUpdated(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo, int reason);

    void onServiceRemoved(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo);
}
