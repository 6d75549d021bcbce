/*
 * Declares the session's four calls and a Binder Callback that decodes each incoming transaction
 * into one of them. There is no Proxy here, so this side only receives calls. Codes outside 1..4,
 * other than the interface query, go to Binder's default handling.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The call-relay session that the phone app holds: CallProvider's "getCallRelayService" hands it
 * the Callback binder. Transactions: 1 remote call state, 2 release, 3 call-relay listener,
 * 4 number.
 */
public interface BusinessSession extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mirror.BusinessSession";

    void onRemoteCallStateChanged(int remoteState);

    void release();

    void setCallRelayListener(ICallRelayListener listener);

    void updateNumber(String number);

    abstract class Callback extends Binder implements BusinessSession {
        public Callback() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 4) {
                return super.onTransact(code, data, reply, flags);
            }
            // The caller's interface token must match DESCRIPTOR before any argument is read; on a
            // mismatch enforceInterface throws a SecurityException.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onRemoteCallStateChanged(data.readInt());
                    break;
                case 2:
                    release();
                    break;
                case 3:
                    // The listener arrives as a raw binder and is wrapped by
                    // ICallRelayListener.Stub.asInterface before it is handed on.
                    setCallRelayListener(ICallRelayListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    // Only code 4 reaches this branch, because the range check above has already
                    // sent every other code elsewhere.
                    updateNumber(data.readString());
                    break;
            }
            // reply is null for one-way calls, so the no-exception header is written only when the
            // caller waits for a reply.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }
}
