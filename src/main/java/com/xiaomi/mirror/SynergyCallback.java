/*
 * Binder interface for a one-way callback that carries one int result code. Stub attaches itself
 * under the descriptor at construction, so asInterface on a Stub's own binder returns it directly,
 * while a remote binder is wrapped in Proxy. Proxy sends the int under code 1, and Stub.onTransact
 * reads it back and calls onSynergyChanged.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SynergyCallback extends IInterface {
    void onSynergyChanged(int returnCode) throws RemoteException;

    public static abstract class Stub extends Binder implements SynergyCallback {
        public Stub() {
            // Without this, queryLocalInterface would return null and even in-process callers
            // would go through Proxy and parceling.
            attachInterface(this, "com.xiaomi.mirror.ISynergyCallback");
        }

        public static SynergyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.ISynergyCallback");
            if (iin == null || !(iin instanceof SynergyCallback)) {
                return new Proxy(obj);
            }
            return (SynergyCallback) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 is onSynergyChanged with one int. Other codes go to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the token is missing or differs from the one Proxy
            // writes.
            data.enforceInterface("com.xiaomi.mirror.ISynergyCallback");
            onSynergyChanged(data.readInt());
            return true;
        }

        public static class Proxy implements SynergyCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onSynergyChanged(int returnCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.ISynergyCallback");
                    data.writeInt(returnCode);
                    // One-way with a null reply, so returnCode is delivered without waiting and no
                    // result comes back.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
