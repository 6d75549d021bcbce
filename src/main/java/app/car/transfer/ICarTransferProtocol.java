/*
 * Declares a Binder interface for disconnecting, registering a callback and sending a bundle, plus
 * a stub helper that turns an IBinder into a caller-side object. asInterface returns the
 * same-process implementation when there is one and otherwise wraps the binder in ProtocolProxy.
 * Each proxy method writes the interface token and its arguments, calls transact with a fixed code
 * (1 disconnect, 3 sendBundle, 4 registerCallback) and reads the reply. When transact returns
 * false and a default implementation is set, the call goes to that implementation instead. Both
 * parcels are recycled on every path.
 */
package app.car.transfer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICarTransferProtocol extends IInterface {
    void disconnect() throws RemoteException;

    void registerCallback(ICarTransferCallback callback) throws RemoteException;

    void sendBundle(Bundle bundle) throws RemoteException;

    abstract class ProtocolStub extends Binder implements ICarTransferProtocol {
        /**
         * Returns the static fallback that proxies use when transact reports a code as unhandled;
         * it is null until ProtocolProxy.sDefaultImpl is assigned.
         */
        public static ICarTransferProtocol getDefaultImpl() {
            return ProtocolProxy.sDefaultImpl;
        }

        /**
         * A null binder gives null instead of a proxy.
         */
        public static ICarTransferProtocol asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferProtocol");
            // If there is no local object, or it is of another type, calls must go through a proxy
            // over the binder.
            if (localInterface == null || !(localInterface instanceof ICarTransferProtocol)) {
                return new ProtocolProxy(binder);
            }
            return (ICarTransferProtocol) localInterface;
        }

        public static class ProtocolProxy implements ICarTransferProtocol {
            /**
             * Fallback shared by all proxies; it is consulted only after transact returns false.
             */
            public static ICarTransferProtocol sDefaultImpl;
            /**
             * Target of every transaction and the value asBinder returns.
             */
            public IBinder mRemote;

            public ProtocolProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void sendBundle(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferProtocol");
                    // Presence flag: 1 followed by the bundle's contents, or 0 for null.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A false result means the code was not handled. If a default implementation
                    // exists, the call is delegated to it and the reply is never read.
                    if (!this.mRemote.transact(3, data, reply, 0) && ProtocolStub.getDefaultImpl() != null) {
                        ProtocolStub.getDefaultImpl().sendBundle(bundle);
                        return;
                    }
                    // readException rethrows any exception the service wrote into the reply.
                    reply.readException();
                    // A nonzero flag means the service wrote the bundle back, and it is read into
                    // the caller's bundle object in place.
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                } finally {
                    // Recycling happens in finally, so both pooled parcels are returned even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(ICarTransferCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferProtocol");
                    IBinder callbackBinder = null;
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    // The service receives the callback's binder rather than the Java object; a
                    // null callback sends a null binder.
                    data.writeStrongBinder(callbackBinder);
                    if (!this.mRemote.transact(4, data, reply, 0) && ProtocolStub.getDefaultImpl() != null) {
                        ProtocolStub.getDefaultImpl().registerCallback(callback);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferProtocol");
                    if (!this.mRemote.transact(1, data, reply, 0) && ProtocolStub.getDefaultImpl() != null) {
                        ProtocolStub.getDefaultImpl().disconnect();
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
