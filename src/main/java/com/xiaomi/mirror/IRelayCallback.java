/*
 * Implements a Binder callback contract with three one-way notifications: enable, disable, and a
 * data update carrying an optional Bundle. A caller holding a remote IBinder gets a Proxy from
 * asInterface, which packs each call into a Parcel headed by the interface token and sends it
 * without waiting for a reply. On the receiving side, Stub.onTransact checks the token, matches
 * the transaction code and invokes the matching abstract method on the implementation. The _Parcel
 * helpers write a presence flag before the optional Bundle, and Default offers empty methods.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRelayCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mirror.IRelayCallback";

    void onRelayDataUpdate(Bundle bundle) throws RemoteException;

    void onRelayDisable() throws RemoteException;

    void onRelayEnable() throws RemoteException;

    public static abstract class Stub extends Binder implements IRelayCallback {
        /**
         * Both ends must use the same codes, so renumbering breaks calls between binaries built
         * with different values; enable is 1 although it is declared last.
         */
        public static final int TRANSACTION_onRelayDataUpdate = 2;
        public static final int TRANSACTION_onRelayDisable = 3;
        public static final int TRANSACTION_onRelayEnable = 1;

        public Stub() {
            attachInterface(this, IRelayCallback.DESCRIPTOR);
        }

        /**
         * A binder in the same process whose attached descriptor matches returns the Stub itself,
         * so calls skip parceling; any other binder is wrapped in a Proxy, and null yields null.
         */
        public static IRelayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IRelayCallback.DESCRIPTOR);
            if (iin == null || !(iin instanceof IRelayCallback)) {
                return new Proxy(obj);
            }
            return (IRelayCallback) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application codes in the user range carry a token, so system codes such as
            // INTERFACE_TRANSACTION skip the check; a mismatched token makes enforceInterface
            // throw.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IRelayCallback.DESCRIPTOR);
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_onRelayEnable) {
                    if (code != TRANSACTION_onRelayDataUpdate) {
                        if (code != TRANSACTION_onRelayDisable) {
                            // Codes other than 1 to 3 and the descriptor query go to Binder's own
                            // handling.
                            return super.onTransact(code, data, reply, flags);
                        }
                        onRelayDisable();
                    } else {
                        // A leading flag of 0 delivers null to onRelayDataUpdate instead of a
                        // Bundle.
                        onRelayDataUpdate(_Parcel.readTypedObject(data, Bundle.CREATOR));
                    }
                } else {
                    onRelayEnable();
                }
                // Nothing is written to reply, which matches the one-way sends from Proxy, whose
                // reply parcel is null.
                return true;
            }
            reply.writeString(IRelayCallback.DESCRIPTOR);
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IRelayCallback {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IRelayCallback.DESCRIPTOR;
            }

            public void onRelayDataUpdate(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRelayCallback.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, data, 0);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver to run
                    // its method, so no reply parcel is needed.
                    this.mRemote.transact(TRANSACTION_onRelayDataUpdate, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void onRelayDisable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRelayCallback.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onRelayDisable, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onRelayEnable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRelayCallback.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onRelayEnable, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public static class _Parcel {
        /**
         * Reads the int flag first; any nonzero value makes the creator read the object from the
         * following bytes, while 0 returns null and reads nothing more.
         */
        public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Must mirror readTypedObject: writing null emits only the int 0, and a Bundle emits 1 and
         * then its contents.
         */
        public static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Every method does nothing and asBinder returns null, so no binder backs this instance.
     */
    public static class Default implements IRelayCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onRelayEnable() {
        }

        public void onRelayDataUpdate(Bundle syncData) {
        }

        public void onRelayDisable() {
        }
    }
}
