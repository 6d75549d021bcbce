/*
 * Binder contract for reporting the outcome of one send, identified by a payload id and
 * accompanied by a reason string. SendResultCallbackStub reads the id and then the reason from
 * code 1 and hands them to onResult. It answers descriptor queries itself and leaves other codes
 * to Binder.
 */
package com.xiaomi.continuity.channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IpcSendResultCallback
 *
 * <p/>
 */
public interface IpcSendResultCallback extends IInterface {
    void onResult(int payloadId, String reason);

    /**
     * SendResultCallbackStub
     * <p/>
     */
    abstract class SendResultCallbackStub extends Binder implements IpcSendResultCallback {
        /**
         * The descriptor must equal the interface token the sender writes, or enforceInterface
         * rejects the call.
         */
        public SendResultCallbackStub() {
            this.attachInterface(this, "com.xiaomi.continuity.channel.ISendResultCallback");
        }

        /**
         * asBinder
         *
         * @return asBinder
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * onTransact
         *
         * @param code code
         * @param data data
         * @param reply reply
         * @param flag flag
         * @return 是否成功
         * @throws RemoteException 异常
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
                throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.xiaomi.continuity.channel.ISendResultCallback");
            }
            switch (code) {
                case 1:
                    // Reads the payload id and then the reason. Unlike the channel listener stub,
                    // nothing is written to the reply after onResult returns.
                    int payloadId = data.readInt();
                    String reason = data.readString();

                    this.onResult(payloadId, reason);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.xiaomi.continuity.channel.ISendResultCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flag);
            }
        }
    }


}
