/*
 * Declares a Binder interface for registering a ResultReceiver callback and for sending a Bundle
 * to a named destination, along with a client proxy that marshals each call into a Parcel.
 * asInterface hands back the local implementation when the binder is in-process, and otherwise
 * wraps it in NetBusServiceProxy. Both proxy methods send one-way transactions, so neither waits
 * for or reads a reply. NetBusParcelUtils writes each parcelable behind a 1/0 presence marker.
 */
package com.xiaomi.continuity.netbus;

import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface INetBusService extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR = "com.xiaomi.continuity.netbus.INetBusService";

    static final int TRANSACTION_registerCallback = 2;

    static final int TRANSACTION_sendMessage = 27;

    public void registerCallback(android.os.ResultReceiver callback) throws android.os.RemoteException;

    public void sendMessage(String destination, Bundle message) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class NetBusServiceStub extends android.os.Binder implements INetBusService {
        /**
         * Cast an IBinder object into an INetBusService interface,
         * generating a proxy if needed.
         */
        public static INetBusService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the service runs in this process, so that object is used
            // directly instead of going through a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INetBusService) {
                return ((INetBusService) iin);
            }
            return new NetBusServiceProxy(obj);
        }

        public static class NetBusServiceProxy implements INetBusService {
            public android.os.IBinder remote;

            public NetBusServiceProxy(android.os.IBinder obj) {
                remote = obj;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(android.os.ResultReceiver callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The Parcel layout for code 2 is the interface token, then an int marker,
                    // then the callback's own fields only when it is non-null.
                    NetBusParcelUtils.writeParcelable(data, callback, 0);
                    remote.transact(TRANSACTION_registerCallback, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendMessage(String destination, Bundle message) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The destination is written before the Bundle, and the receiving stub must
                    // read them in this same order.
                    data.writeString(destination);
                    NetBusParcelUtils.writeParcelable(data, message, 0);
                    // This is a one-way transact with no reply parcel, so nothing comes back to
                    // the caller through this call.
                    remote.transact(TRANSACTION_sendMessage, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    abstract class NetBusParcelUtils {
        public static void writeParcelable(final Parcel out, final Parcelable value, final int parcelableFlags) {
            writeNullableParcelable(out, value, parcelableFlags);
        }

        public static void writeNullableParcelable(final Parcel out, final Parcelable value, final int parcelableFlags) {
            // A null value writes only 0; for example, sendMessage(dest, null) sends the token,
            // then dest, then a single int 0.
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }
    }
}
