// Stand-in for the trust service's binder interface com.xiaomi.trustservice.IMiRemoteAuthUICallback (in-process binder;
// the service behind it is TrustServiceStandIn).
package com.xiaomi.trustservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiRemoteAuthUICallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.trustservice.IMiRemoteAuthUICallback";

    void onShowAuthInputUI(int passwordType, int pinLength) throws RemoteException;

    void onResult(int result) throws RemoteException;

    abstract class Stub extends Binder implements IMiRemoteAuthUICallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMiRemoteAuthUICallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface wraps a binder from another process in a proxy; this
            // returns null instead.
            return local instanceof IMiRemoteAuthUICallback ? (IMiRemoteAuthUICallback) local : null;
        }
    }
}
