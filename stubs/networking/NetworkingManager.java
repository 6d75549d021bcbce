// Stand-in for the connection service's trusted-device binder (networking.NetworkingManager). The
// service behind it is LoopbackNetworkingService.
package networking;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.DeviceFilter;
import com.xiaomi.continuity.networking.ServiceInfoOption;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.List;

public interface NetworkingManager extends IInterface {
    String DESCRIPTOR = "com.xiaomi.continuity.networking.INetworkingManager";

    int subscribeService(BusinessServiceInfo info, String packageName) throws RemoteException;

    int publishService(BusinessServiceInfo info, ServiceInfoOption option, String packageName) throws RemoteException;

    int unpublishService(BusinessServiceInfo info, String packageName) throws RemoteException;

    int registerListener(String serviceName, ServiceListener listener) throws RemoteException;

    void unregisterListener(ServiceListener listener) throws RemoteException;

    int updateDeviceState(String property, int network, String packageName) throws RemoteException;

    String queryDeviceProperty(String property, int network, String packageName) throws RemoteException;

    int addBinderFilter(IBinder token, int type, String serviceName, DeviceFilter filter) throws RemoteException;

    int addDeviceFilter(int type, String serviceName, DeviceFilter filter) throws RemoteException;

    int removeService(int type, String serviceName) throws RemoteException;

    TrustedDeviceInfo getLocalDevice() throws RemoteException;

    TrustedDeviceInfo getTrustedDevice(String deviceId) throws RemoteException;

    List<TrustedDeviceInfo> getTrustedDevices() throws RemoteException;

    List<BusinessServiceInfo> getBusinessServices(String serviceName) throws RemoteException;

    /**
     * Overrides no onTransact, so transactions never reach these methods, unlike an AIDL-generated
     * stub.
     */
    abstract class NetworkingManagerStub extends Binder implements NetworkingManager {
        protected NetworkingManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static NetworkingManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder without a local interface of this descriptor gives null, unlike an
            // AIDL-generated stub, which wraps it in a proxy.
            return local instanceof NetworkingManager ? (NetworkingManager) local : null;
        }
    }
}
