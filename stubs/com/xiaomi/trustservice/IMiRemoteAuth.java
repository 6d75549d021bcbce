// Stand-in for the trust service's binder interface com.xiaomi.trustservice.IMiRemoteAuth (in-process binder;
// the service behind it is TrustServiceStandIn).
package com.xiaomi.trustservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiRemoteAuth extends IInterface {
    String DESCRIPTOR = "com.xiaomi.trustservice.IMiRemoteAuth";

    void callRemoteAuth(String callerId, IMiRemoteAuthCallback callback, int businessType, int level) throws RemoteException;

    void cancel(String token) throws RemoteException;

    void registerUICallback(IMiRemoteAuthUICallback callback) throws RemoteException;

    void checkPassword(byte[] password) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this overrides no onTransact, so it dispatches no incoming
     * transactions to these methods.
     */
    abstract class Stub extends Binder implements IMiRemoteAuth {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMiRemoteAuth asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface wraps a binder from another process in a proxy; this
            // returns null instead.
            return local instanceof IMiRemoteAuth ? (IMiRemoteAuth) local : null;
        }
    }
}
