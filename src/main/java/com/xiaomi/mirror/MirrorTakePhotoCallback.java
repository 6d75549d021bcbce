/*
 * Client side of a one-way callback that reports a name and whether it has content.
 * Stub.asInterface returns the local implementation or a Proxy, and Proxy writes the descriptor,
 * the name and the flag under transaction code 1.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MirrorTakePhotoCallback extends IInterface {
    void onTakePhoto(String name, boolean hasContent) throws RemoteException;

    public static abstract class Stub extends Binder implements MirrorTakePhotoCallback {
        public static MirrorTakePhotoCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.IMirrorTakePhotoCallback");
            // The instanceof check also falls back to Proxy when a local object under this
            // descriptor has some other type.
            if (iin == null || !(iin instanceof MirrorTakePhotoCallback)) {
                return new Proxy(obj);
            }
            return (MirrorTakePhotoCallback) iin;
        }

        public static class Proxy implements MirrorTakePhotoCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onTakePhoto(String name, boolean hasContent) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IMirrorTakePhotoCallback");
                    data.writeString(name);
                    // The boolean travels as an int, 1 for true and 0 for false, so the reader
                    // must take it back with readInt.
                    data.writeInt(hasContent ? 1 : 0);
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
