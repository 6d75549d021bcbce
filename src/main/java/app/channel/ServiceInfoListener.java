/*
 * Defines the callbacks for a trusted device being found and for a business service on a device
 * being added, changing state or removed.
 */
package app.channel;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

public interface ServiceInfoListener {
    void onTrustedDeviceFound(TrustedDeviceInfo info);

    void onServiceAdded(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo);

    void onServiceStateChanged(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo, int state);

    void onServiceRemoved(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo);
}
