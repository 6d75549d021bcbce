/*
 * Binder-side receiving end for a service process callback with thirteen methods. They report a
 * service's lifecycle changes, such as attach, ready, start, stop, suspend, resume and close, plus
 * errors, messages, timeouts, pairing and updates. Stub registers under its own descriptor and
 * dispatches each numbered transaction to one method, passing the byte arrays read from the
 * parcel. Every method gets the service info array first; only onProcPair also gets a second
 * array.
 */
package app.connection.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IdmServiceProcCallback extends IInterface {
    void onProcAttach(byte[] serviceInfo);
    void onProcReady(byte[] serviceInfo);
    void onProcStarted(byte[] serviceInfo);
    void onProcDetach(byte[] serviceInfo);
    void onProcError(byte[] serviceInfo);
    void onProcStopped(byte[] serviceInfo);
    void onProcMessage(byte[] serviceInfo);
    void onProcTimeout(byte[] serviceInfo);
    void onProcSuspend(byte[] serviceInfo);
    void onProcPair(byte[] serviceInfo, byte[] deviceInfo);
    void onProcResume(byte[] serviceInfo);
    void onProcClosed(byte[] serviceInfo);
    void onProcUpdate(byte[] serviceInfo);
    
    /**
     * A concrete subclass supplies all thirteen handlers. asBinder returns the stub itself, so
     * writing it into a parcel sends this very binder.
     */
    public static abstract class Stub extends Binder implements IdmServiceProcCallback {
        public Stub() {
            this.attachInterface(this, "com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int methodIndex, Parcel dataIn, Parcel dataOut, int flags) throws RemoteException {
            // Codes 1 to 13 follow the interface's declaration order: 1 is onProcAttach, 5
            // onProcError, 10 onProcPair and 13 onProcUpdate. Each case runs enforceInterface
            // before reading any argument, so a parcel with a different descriptor throws
            // SecurityException and calls no handler. None of these cases writes to dataOut, so
            // the caller gets an empty reply.
            switch (methodIndex) {
                case 1: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    // A length of -1 in the parcel makes createByteArray return null, which is
                    // passed to the handler as it is.
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcAttach(serviceInfo);
                    return true;
                }
                case 2: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcReady(serviceInfo);
                    return true;
                }
                case 3: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcStarted(serviceInfo);
                    return true;
                }
                case 4: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcDetach(serviceInfo);
                    return true;
                }
                case 5: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcError(serviceInfo);
                    return true;
                }
                case 6: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcStopped(serviceInfo);
                    return true;
                }
                case 7: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcMessage(serviceInfo);
                    return true;
                }
                case 8: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcTimeout(serviceInfo);
                    return true;
                }
                case 9: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcSuspend(serviceInfo);
                    return true;
                }
                case 10: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    // Reads serviceInfo and then deviceInfo. The sender must write them in that
                    // same order, because parcels are read strictly in sequence.
                    byte[] serviceInfo = dataIn.createByteArray();
                    byte[] deviceInfo = dataIn.createByteArray();
                    this.onProcPair(serviceInfo, deviceInfo);
                    return true;
                }
                case 11: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcResume(serviceInfo);
                    return true;
                }
                case 12: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcClosed(serviceInfo);
                    return true;
                }
                case 13: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    byte[] serviceInfo = dataIn.createByteArray();
                    this.onProcUpdate(serviceInfo);
                    return true;
                }
                // Returns the descriptor so a proxy can learn which interface this binder
                // implements; no token check is done here.
                case IBinder.INTERFACE_TRANSACTION: {
                    dataOut.writeString("com.xiaomi.mi_connect_service.IIDMServiceProcCallback");
                    return true;
                }
            }
            // For example, code 14 matches no case and reaches Binder.onTransact, which returns
            // false unless it is one of the framework's reserved codes.
            return super.onTransact(methodIndex, dataIn, dataOut, flags);
        }
    }

}
