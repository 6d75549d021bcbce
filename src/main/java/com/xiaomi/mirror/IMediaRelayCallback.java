/*
 * Binder interface for one callback, onMediaEvent(trigger, state). On the calling side, Proxy2
 * writes the interface token, the string and then the int into a parcel and sends transaction 1
 * with FLAG_ONEWAY, so the call returns without waiting and gets no reply. On the receiving side,
 * Stub.onTransact checks the token and reads the fields back in the same order before calling the
 * implementation. When caller and implementation share a process, asInterface returns the local
 * object and no parcel is used.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaRelayCallback extends IInterface {
    void onMediaEvent(String trigger, int state) throws RemoteException;

    public static abstract class Stub extends Binder implements IMediaRelayCallback {
        public Stub() {
            attachInterface(this, "com.xiaomi.mirror.IMediaRelayCallback");
        }

        /**
         * Returns null for a null binder, and the Stub itself when queryLocalInterface finds it in
         * this process; any other binder is wrapped in Proxy2.
         */
        public static IMediaRelayCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.IMediaRelayCallback");
            if (((iin != null) && (iin instanceof IMediaRelayCallback))) {
                return ((IMediaRelayCallback) iin);
            }
            return new Proxy2(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 is onMediaEvent: the trigger string, then the state. Other codes go to Binder's
         * default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects, with a SecurityException, a parcel whose interface token is not this
            // descriptor; the string must be read before the int to match Proxy2's write order.
            data.enforceInterface("com.xiaomi.mirror.IMediaRelayCallback");
            onMediaEvent(data.readString(), data.readInt());
            return true;
        }

        public static class Proxy2 implements IMediaRelayCallback {
            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onMediaEvent(String trigger, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IMediaRelayCallback");
                    data.writeString(trigger);
                    data.writeInt(state);
                    // The reply parcel is null because a one-way call never returns data; the
                    // finally block recycles the request parcel even when transact throws.
                    remote.transact(1, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
