// Stand-in for the trust service's binder interface com.xiaomi.trustservice.IMiDeviceStatusCallback (in-process binder;
// the service behind it is TrustServiceStandIn).
package com.xiaomi.trustservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiDeviceStatusCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.trustservice.IMiDeviceStatusCallback";

    void onResult(String deviceId, int code, String extraInfo) throws RemoteException;

    abstract class Stub extends Binder implements IMiDeviceStatusCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMiDeviceStatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface wraps a binder from another process in a proxy; this
            // returns null instead.
            return local instanceof IMiDeviceStatusCallback ? (IMiDeviceStatusCallback) local : null;
        }
    }
}
