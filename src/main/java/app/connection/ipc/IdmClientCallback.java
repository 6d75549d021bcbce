/*
 * Binder-side receiving end for a client callback with fifteen event methods, covering connection,
 * discovery, pairing, responses, events and errors. Stub registers under the client-callback
 * descriptor, and onTransact turns each numbered transaction into one call, passing on unchanged
 * the byte arrays it reads from the parcel. How those arrays are encoded is left to the
 * implementing subclass.
 */
package app.connection.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IdmClientCallback extends IInterface {
    void onDisconnected(byte[] connectionId);
    void onInviteConnection(byte[] connectionId);
    void onAccountChanged(byte[] connectionId);
    void onConnectRequest(byte[] connectionId);
    void onSubscribeEventResult(byte[] data);
    void onResponse(byte[] data);
    void onEvent(byte[] data);
    void onErrorReported(byte[] data);
    void onPeerFound(byte[] data);
    void onStatusChanged(byte[] data);
    void onTimeout(byte[] data);
    void onPairResult(byte[] data, byte[] extra);
    void onDiscoveryResult(byte[] data);
    void onServiceLost(byte[] data);
    void onBlockSendResult(byte[] data);
    
    /**
     * Subclass this and implement all fifteen methods. The attachInterface call in the constructor
     * lets queryLocalInterface on this binder return the object itself for callers in the same
     * process.
     */
    public static abstract class Stub extends Binder implements IdmClientCallback {
        public Stub() {
            this.attachInterface(this, "com.xiaomi.mi_connect_service.IIDMClientCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int methodIndex, Parcel dataIn, Parcel dataOut, int flags) throws RemoteException {
            // Transaction codes follow declaration order: 1 is onDisconnected and 15 is
            // onBlockSendResult. Each case calls enforceInterface first, which reads the
            // descriptor token the caller wrote and throws SecurityException if it does not match.
            // A parcel from another interface therefore never reaches a handler. Nothing is
            // written to dataOut for codes 1 to 15.
            switch (methodIndex) {
                case 1: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    // createByteArray reads a length and then that many bytes. A length of -1
                    // gives null, so handlers must accept null arrays.
                    this.onDisconnected(dataIn.createByteArray());
                    return true;
                }
                case 2: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onInviteConnection(dataIn.createByteArray());
                    return true;
                }
                case 3: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onAccountChanged(dataIn.createByteArray());
                    return true;
                }
                case 4: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onConnectRequest(dataIn.createByteArray());
                    return true;
                }
                case 5: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onSubscribeEventResult(dataIn.createByteArray());
                    return true;
                }
                case 6: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onResponse(dataIn.createByteArray());
                    return true;
                }
                case 7: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onEvent(dataIn.createByteArray());
                    return true;
                }
                case 8: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onErrorReported(dataIn.createByteArray());
                    return true;
                }
                case 9: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onPeerFound(dataIn.createByteArray());
                    return true;
                }
                case 10: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onStatusChanged(dataIn.createByteArray());
                    return true;
                }
                case 11: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onTimeout(dataIn.createByteArray());
                    return true;
                }
                case 12: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    // Code 12 carries two arrays, read in the order the sender wrote them: data
                    // first, then extra. Swapping these two reads would hand each argument the
                    // other's bytes.
                    byte[] data = dataIn.createByteArray();
                    byte[] extra = dataIn.createByteArray();
                    this.onPairResult(data, extra);
                    return true;
                }
                case 13: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onDiscoveryResult(dataIn.createByteArray());
                    return true;
                }
                case 14: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onServiceLost(dataIn.createByteArray());
                    return true;
                }
                case 15: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    this.onBlockSendResult(dataIn.createByteArray());
                    return true;
                }
                // Answers the framework's descriptor query, such as getInterfaceDescriptor on a
                // proxy, without an enforceInterface check.
                case IBinder.INTERFACE_TRANSACTION: {
                    dataOut.writeString("com.xiaomi.mi_connect_service.IIDMClientCallback");
                    return true;
                }
            }
            // Any other code, including codes above 15, goes to Binder.onTransact. It handles the
            // framework's own codes and returns false otherwise.
            return super.onTransact(methodIndex, dataIn, dataOut, flags);
        }
    }

}
