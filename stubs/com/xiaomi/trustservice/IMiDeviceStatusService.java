// Stand-in for the trust service's binder interface com.xiaomi.trustservice.IMiDeviceStatusService (in-process binder;
// the service behind it is TrustServiceStandIn).
package com.xiaomi.trustservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiDeviceStatusService extends IInterface {
    String DESCRIPTOR = "com.xiaomi.trustservice.IMiDeviceStatusService";

    void getDeviceStatus(String deviceId, IMiDeviceStatusCallback callback, int businessType, boolean showUi) throws RemoteException;

    abstract class Stub extends Binder implements IMiDeviceStatusService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMiDeviceStatusService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface wraps a binder from another process in a proxy; this
            // returns null instead.
            return local instanceof IMiDeviceStatusService ? (IMiDeviceStatusService) local : null;
        }
    }
}
