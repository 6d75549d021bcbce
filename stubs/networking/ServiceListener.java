// Stand-in for the connection service's presence callback binder (networking.ServiceListener).
package networking;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

public interface ServiceListener extends IInterface {
    void onDeviceUpdated(TrustedDeviceInfo deviceInfo);

    void onServiceAdded(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo);

    void onServiceUpdated(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo, int reason);

    void onServiceRemoved(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo);

    /**
     * Attaches no descriptor and overrides no onTransact, unlike an AIDL-generated stub.
     */
    abstract class ServiceListenerStub extends Binder implements ServiceListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
