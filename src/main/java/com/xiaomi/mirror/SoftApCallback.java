/*
 * Binder interface with a local stub and a remote proxy. A caller turns a binder into a
 * SoftApCallback with asInterface, which gives back the local object when it lives in this process
 * and a Proxy otherwise; the Proxy writes each call into a parcel, and the stub's onTransact reads
 * it back and calls the matching method. Both sides must agree on the layout: the interface token,
 * then the result int for transaction 2 only, then a presence flag and the bundle.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback an app hands to CallProvider's hotspot methods (softap/SynergyNetworkHelper): it
 * is told the same-account hotspot info and the result of a connect to it. Transactions
 * 1 info, 2 connected status; both one-way.
 */
public interface SoftApCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mirror.SoftApCallback";

    void onApInfoUpdate(Bundle info) throws RemoteException;

    void onApConnectedStatusUpdate(int result, Bundle info) throws RemoteException;

    abstract class SoftApCallbackStub extends Binder implements SoftApCallback {
        public SoftApCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SoftApCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the stub itself when the binder was created in this
            // process, so parceling is skipped altogether.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SoftApCallback) {
                return (SoftApCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes other than 1 and 2 are left to Binder's own handling.
            if (code != 1 && code != 2) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Only transaction 2 carries a result int before the bundle, so for code 1 nothing is
            // read here and the result stays 0.
            int result = code == 2 ? data.readInt() : 0;
            // A flag of 0 means the sender passed a null bundle: the proxy's onApInfoUpdate(null)
            // writes just the token and 0, and the callback then receives null.
            Bundle info = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            if (code == 1) {
                onApInfoUpdate(info);
            } else {
                onApConnectedStatusUpdate(result, info);
            }
            return true;
        }

        public static class Proxy implements SoftApCallback {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public final void transact(int code, int result, Bundle info) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == 2) {
                        data.writeInt(result);
                    }
                    data.writeInt(info != null ? 1 : 0);
                    if (info != null) {
                        info.writeToParcel(data, 0);
                    }
                    // One-way: the call returns without waiting and no reply parcel is used, so
                    // exceptions in the receiver do not reach this caller.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onApInfoUpdate(Bundle info) throws RemoteException {
                transact(1, 0, info);
            }

            @Override
            public void onApConnectedStatusUpdate(int result, Bundle info) throws RemoteException {
                transact(2, result, info);
            }
        }
    }
}
