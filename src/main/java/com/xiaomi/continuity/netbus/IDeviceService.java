/*
 * Defines a two-method Binder interface and the client-side code that calls it across processes.
 * asInterface returns the in-process implementation when the binder has one, and otherwise wraps
 * the binder in a proxy. Each proxy method marshals a string and an optional ResultReceiver into a
 * Parcel and sends it one-way under its own transaction code. ParcelUtils writes the receiver
 * behind a presence marker, so the receiving side can tell a null receiver from a real one.
 */
package com.xiaomi.continuity.netbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

public interface IDeviceService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract static class DeviceServiceStub extends Binder implements IDeviceService {
        public static IDeviceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields an object only when the binder lives in this process and
            // registered DESCRIPTOR, which lets calls skip marshaling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeviceService) {
                return ((IDeviceService) iin);
            }
            return new DeviceServiceProxy(obj);
        }

        public static class DeviceServiceProxy implements IDeviceService {
            public IBinder remote;

            public DeviceServiceProxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public void sendRequest(String request, ResultReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    // The interface token goes first so the receiving stub can check that the
                    // caller targets this interface; the field order written here must match the
                    // order the receiver reads.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(request);
                    ParcelUtils.writeParcelable(data, receiver, 0);
                    // FLAG_ONEWAY with a null reply parcel means the call returns without waiting,
                    // so any answer can only come back through the ResultReceiver.
                    remote.transact(TRANSACTION_sendRequest, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendCommand(String cmd, ResultReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmd);
                    ParcelUtils.writeParcelable(data, receiver, 0);
                    // The layout is the same as in sendRequest; only the transaction code, 10,
                    // differs.
                    remote.transact(TRANSACTION_sendCommand, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void sendRequest(String request, ResultReceiver receiver) throws RemoteException;

    abstract static class ParcelUtils {
        public static void writeParcelable(final Parcel out, final Parcelable value, final int parcelableFlags) {
            writeNullableParcelable(out, value, parcelableFlags);
        }

        public static void writeNullableParcelable(final Parcel out, final Parcelable value, final int parcelableFlags) {
            if (value != null) {
                // Marker 1 precedes the object's own fields, while marker 0 stands alone; a null
                // receiver therefore adds a single int 0 after the string.
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

    }

    public static final java.lang.String DESCRIPTOR = "com.xiaomi.continuity.netbus.IDeviceService";

    static final int TRANSACTION_sendRequest = 1;

    static final int TRANSACTION_sendCommand = 10;

    public abstract void sendCommand(java.lang.String command, ResultReceiver result) throws android.os.RemoteException;

}
