/*
 * Client side of a one-way relay callback with three calls: onConnected as transaction code 1,
 * onRelayData as code 2 and onDisconnected as code 3. Stub.asInterface returns the local
 * implementation or wraps the binder in Proxy. Proxy writes the descriptor for each call, and for
 * onRelayData it also writes a Bundle through ParcelHelper. ParcelHelper puts an int flag before
 * the Bundle, so a null Bundle can still be sent.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface RelayCallback extends IInterface {
    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    void onRelayData(Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements RelayCallback {
        public static RelayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.IRelayCallback");
            if (iin == null || !(iin instanceof RelayCallback)) {
                return new Proxy(obj);
            }
            return (RelayCallback) iin;
        }

        public static class Proxy implements RelayCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IRelayCallback");
                    // Nothing follows the interface token, so the receiver gets only the code.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onRelayData(Bundle commandMap) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IRelayCallback");
                    // A null commandMap is written as a single 0; otherwise a 1 is followed by the
                    // Bundle's own contents, the layout that readParcelable in SynergyService2
                    // expects.
                    ParcelHelper.writeParcelable(data, commandMap, 0);
                    this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.IRelayCallback");
                    // Each method keeps a fixed code, so the order of methods in this class does
                    // not affect what the receiver sees.
                    this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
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

    /**
     * Nested in an interface, so it is implicitly public and static; it is abstract and holds only
     * static helpers.
     */
    abstract class ParcelHelper {
        /**
         * Forwards to writeParcelableImpl, which passes the flags unchanged to writeToParcel.
         */
        public static void writeParcelable(Parcel dest, Parcelable value, int flag) {
            writeParcelableImpl(dest, value, flag);
        }

        // Writes a presence flag followed by the parcelable, or 0 when it is null
        public static void writeParcelableImpl(Parcel dest, Parcelable value, int flag) {
            if (value != null) {
                dest.writeInt(1);
                value.writeToParcel(dest, flag);
                return;
            }
            dest.writeInt(0);
        }
    }
}
