/*
 * Binder-side receiving end for a service with one method, which takes an optional Intent carrying
 * configuration. Stub decodes the Intent from the parcel, calls applyConfig, and then reports
 * success to the caller.
 */
package app.connection.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IdmStaticConfigService extends IInterface {
    void applyConfig(Intent config);
    
    public static abstract class Stub extends Binder implements IdmStaticConfigService {
        public Stub() {
            this.attachInterface(this, "com.xiaomi.mi_connect_service.IIDMStaticConfigService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int methodIndex, Parcel dataIn, Parcel dataOut, int flags) throws RemoteException {
            switch (methodIndex) {
                case 1: {
                    dataIn.enforceInterface("com.xiaomi.mi_connect_service.IIDMStaticConfigService");
                    Intent configIntent = null;
                    // A leading int of 0 marks a null Intent; any other value means an Intent
                    // follows, built with Intent.CREATOR. As a result, applyConfig may receive
                    // null.
                    if (dataIn.readInt() != 0) {
                        configIntent = Intent.CREATOR.createFromParcel(dataIn);
                    }
                    this.applyConfig(configIntent);
                    // Writes the status header that the caller's readException expects. It runs
                    // only after applyConfig returns normally.
                    dataOut.writeNoException();
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    dataOut.writeString("com.xiaomi.mi_connect_service.IIDMStaticConfigService");
                    return true;
                }
            }
            return super.onTransact(methodIndex, dataIn, dataOut, flags);
        }

    }

}
