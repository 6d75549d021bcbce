/*
 * Binder IPC contract with a single call, basicTypes, which carries an int, long, boolean, float,
 * double and String. Proxy writes the arguments into a Parcel in a fixed order and transacts
 * synchronously. Stub.onTransact reads them back in that same order and dispatches to the
 * implementing subclass. asInterface returns the local object when the binder lives in the same
 * process, and otherwise wraps it in a Proxy. Default is a no-op implementation.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMirrorCallService extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mirror.IMirrorCallService";

    /**
     * Server side: subclasses implement basicTypes, and the Binder framework delivers incoming
     * calls through onTransact.
     */
    public static abstract class Stub extends Binder implements IMirrorCallService {
        public static final int TRANSACTION_basicTypes = 1;

        /**
         * Client side: it forwards each call to the remote binder held in mRemote.
         */
        public static class Proxy implements IMirrorCallService {
            public IBinder mRemote;

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token is checked by enforceInterface on the receiving side and must come
                    // first.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(anInt);
                    data.writeLong(aLong);
                    // Booleans travel as an int, 1 or 0, and onTransact treats any nonzero value
                    // as true.
                    data.writeInt(aBoolean ? 1 : 0);
                    data.writeFloat(aFloat);
                    data.writeDouble(aDouble);
                    data.writeString(aString);
                    // Flags 0 make this a blocking two-way call that waits for the reply.
                    this.mRemote.transact(TRANSACTION_basicTypes, data, reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object for callers
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public static IMirrorCallService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process, or one with a different interface under this
            // descriptor, gets wrapped in a Proxy.
            if (iin == null || !(iin instanceof IMirrorCallService)) {
                return new Proxy(iBinder);
            }
            return (IMirrorCallService) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Checks that the caller's interface token matches DESCRIPTOR before any user call
            // code is handled.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION is outside the checked range; it answers
            // with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != TRANSACTION_basicTypes) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The argument reads must keep the exact order in which Proxy.basicTypes writes
                // them, or the values shift between types.
                basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(), data.readDouble(), data.readString());
                reply.writeNoException();
                return true;
            }
        }
    }

    /**
     * Stand-alone implementation: calls do nothing, and asBinder returns null.
     */
    public static class Default implements IMirrorCallService {
        public IBinder asBinder() {
            return null;
        }

        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
        }
    }

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;
}
