/*
 * Binder interface for one argument-less callback, onConnected. Proxy2 sends only the interface
 * token as transaction 1 with FLAG_ONEWAY, so the caller does not wait for the receiver.
 * Stub.onTransact on the receiving side checks that token before calling onConnected. Stub's
 * constructor registers the descriptor through attachInterface, which lets asInterface return the
 * Stub directly when caller and receiver share a process.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMirrorAdvConnectionCallback extends IInterface {
    void onConnected() throws RemoteException;

    public static abstract class Stub extends Binder implements IMirrorAdvConnectionCallback {
        public Stub() {
            attachInterface(this, "com.xiaomi.mirror.IMirrorAdvConnectionCallback");
        }

        public static IMirrorAdvConnectionCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match skips Binder transactions entirely; anything else, including a binder
            // from another process, is wrapped in Proxy2.
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.IMirrorAdvConnectionCallback");
            if (((iin != null) && (iin instanceof IMirrorAdvConnectionCallback))) {
                return ((IMirrorAdvConnectionCallback) iin);
            }
            return new Proxy2(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 is onConnected, with no arguments. Other codes go to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel whose token differs from this descriptor raises a SecurityException and
            // onConnected is not called.
            data.enforceInterface("com.xiaomi.mirror.IMirrorAdvConnectionCallback");
            onConnected();
            return true;
        }

        public static class Proxy2 implements IMirrorAdvConnectionCallback {
            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IMirrorAdvConnectionCallback");
                    // No reply parcel is passed because the call is one-way; recycling happens in
                    // finally, so it runs even if transact throws.
                    remote.transact(1, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
