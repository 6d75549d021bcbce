/*
 * Binder-side receiving end of a callback that reports bytes received, bytes sent and a reset.
 * Stub registers itself under a fixed descriptor and turns each incoming transaction into a call
 * on one of the three abstract methods, which a subclass implements.
 */
package app.connection.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectionCallback extends IInterface {
    void onBytesReceived(byte[] data);
    void onBytesSent(byte[] data);
    void onReset();
    
    public static abstract class Stub extends Binder implements ConnectionCallback {
        public Stub() {
            this.attachInterface(this, "com.xiaomi.mi_connect_service.IConnectionCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int methodIndex, Parcel dataIn, Parcel dataOut, int flags) throws RemoteException {
            // Codes 1, 2 and 3 map to onBytesReceived, onBytesSent and onReset, in that order.
            // Each case first checks the caller's descriptor with enforceInterface, which throws
            // if it differs. No reply is written for these codes.
            switch (methodIndex) {
                case 1: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IConnectionCallback");
                    byte[] payload = dataIn.createByteArray();
                    this.onBytesReceived(payload);
                    return true;
                }
                case 2: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IConnectionCallback");
                    byte[] payload = dataIn.createByteArray();
                    this.onBytesSent(payload);
                    return true;
                }
                case 3: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IConnectionCallback");
                    this.onReset();
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    dataOut.writeString("com.xiaomi.mi_connect_service.IConnectionCallback");
                    return true;
                }
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(methodIndex, dataIn, dataOut, flags);
        }

    }

}
