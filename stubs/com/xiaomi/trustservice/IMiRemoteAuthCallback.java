// Stand-in for the trust service's binder interface com.xiaomi.trustservice.IMiRemoteAuthCallback (in-process binder;
// the service behind it is TrustServiceStandIn).
package com.xiaomi.trustservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiRemoteAuthCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.trustservice.IMiRemoteAuthCallback";

    void onCheckResult(int result) throws RemoteException;

    void onCancel(int reason) throws RemoteException;

    abstract class Stub extends Binder implements IMiRemoteAuthCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMiRemoteAuthCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface wraps a binder from another process in a proxy; this
            // returns null instead.
            return local instanceof IMiRemoteAuthCallback ? (IMiRemoteAuthCallback) local : null;
        }
    }
}
