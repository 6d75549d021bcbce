/*
 * Implements a Binder callback contract with a single one-way notification that carries one int.
 * Proxy, returned by asInterface for a binder that is not local, writes the interface token and
 * the int and sends transaction 1 without waiting for a reply. Stub.onTransact checks the token,
 * reads the int back in the same order and passes it to onSynergyEvent on the implementation.
 * Default supplies an empty implementation.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISynergyCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mirror.ISynergyCallback";

    void onSynergyEvent(int status) throws RemoteException;

    public static abstract class Stub extends Binder implements ISynergyCallback {
        /**
         * The sender and receiver must agree on this code; any other code is passed to Binder's
         * own handling.
         */
        public static final int TRANSACTION_onSynergyEvent = 1;

        public Stub() {
            attachInterface(this, ISynergyCallback.DESCRIPTOR);
        }

        /**
         * Gives the local Stub itself when the binder belongs to this process and carries this
         * descriptor, a new Proxy otherwise, and null for a null binder.
         */
        public static ISynergyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(ISynergyCallback.DESCRIPTOR);
            if (iin == null || !(iin instanceof ISynergyCallback)) {
                return new Proxy(obj);
            }
            return (ISynergyCallback) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-range codes carry the interface token, so the descriptor query is answered
            // without a check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(ISynergyCallback.DESCRIPTOR);
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_onSynergyEvent) {
                    return super.onTransact(code, data, reply, flags);
                }
                // The int is read exactly as Proxy wrote it, right after the token; nothing is
                // written back.
                onSynergyEvent(data.readInt());
                return true;
            }
            reply.writeString(ISynergyCallback.DESCRIPTOR);
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements ISynergyCallback {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ISynergyCallback.DESCRIPTOR;
            }

            public void onSynergyEvent(int event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISynergyCallback.DESCRIPTOR);
                    _data.writeInt(event);
                    // One-way send: the call returns once the transaction is queued, so the int
                    // reaches the receiver with no reply.
                    this.mRemote.transact(TRANSACTION_onSynergyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Ignores every event and exposes no binder.
     */
    public static class Default implements ISynergyCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onSynergyEvent(int event) {
        }
    }
}
