/*
 * Client side of a one-way callback that passes one string. Stub.asInterface hands back the local
 * implementation when the binder has one and a Proxy otherwise, and Proxy sends the string under
 * transaction code 1.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MirrorShareCallback extends IInterface {
    void onShare(String shareData) throws RemoteException;

    public static abstract class Stub extends Binder implements MirrorShareCallback {
        public static MirrorShareCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local object registered under this descriptor is returned directly, with no
            // parceling.
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.IMirrorShareCallback");
            if (iin == null || !(iin instanceof MirrorShareCallback)) {
                return new Proxy(obj);
            }
            return (MirrorShareCallback) iin;
        }

        public static class Proxy implements MirrorShareCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onShare(String shareData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IMirrorShareCallback");
                    data.writeString(shareData);
                    // Sent one-way, so the call returns without waiting; the parcel is recycled in
                    // finally even if transact throws.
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
