/*
 * Binder glue for a one-way callback that reports a device status code and a flag.
 * Stub.asInterface returns the local object when the binder holds one and otherwise wraps the
 * binder in Proxy. Proxy writes the descriptor, the int and the boolean as 1 or 0 under code 1.
 * Stub.onTransact reads them back in that order and calls onDeviceStatusChanged.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MirrorDeviceStatusCallback extends IInterface {
    void onDeviceStatusChanged(int status, boolean value) throws RemoteException;

    public static abstract class Stub extends Binder implements MirrorDeviceStatusCallback {
        /**
         * A null binder gives null; any other binder gives either the local implementation or a
         * new Proxy.
         */
        public static MirrorDeviceStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.IMirrorDeviceStatusCallback");
            if (iin == null || !(iin instanceof MirrorDeviceStatusCallback)) {
                return new Proxy(obj);
            }
            return (MirrorDeviceStatusCallback) iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.xiaomi.mirror.IMirrorDeviceStatusCallback");
                int status = data.readInt();
                // Any nonzero int counts as true, which matches the 1 or 0 that Proxy writes.
                boolean value = data.readInt() != 0;
                onDeviceStatusChanged(status, value);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements MirrorDeviceStatusCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onDeviceStatusChanged(int deviceType, boolean isOnline) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IMirrorDeviceStatusCallback");
                    data.writeInt(deviceType);
                    data.writeInt(isOnline ? 1 : 0);
                    // FLAG_ONEWAY with a null reply parcel, so the call does not wait for the
                    // receiver and no exception thrown there comes back.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
