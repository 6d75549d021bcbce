/*
 * Declares a Binder callback interface with three methods and an abstract stub that turns incoming
 * transactions into calls on them. For each code it handles, the stub first checks the interface
 * token, then reads any arguments, calls the method, writes a no-exception header and writes any
 * result. Codes it does not recognize are passed to Binder's default handling.
 */
package app.car.transfer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICarTransferCallback extends IInterface {
    String getCarInfo();

    void onConnectionStateChanged(boolean connected);

    void onDataReceived(Bundle bundle);

    abstract class CallbackStub extends Binder implements ICarTransferCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public CallbackStub() {
            // attachInterface links the descriptor to this object, so queryLocalInterface in the
            // same process returns the object itself instead of a proxy.
            attachInterface(this, "com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean connected;
            if (code == 3) {
                // enforceInterface rejects a parcel whose token does not match the descriptor
                // before any argument is read.
                data.enforceInterface("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferCallback");
                // The boolean arrives as an int, and any nonzero value means connected.
                if (data.readInt() != 0) {
                    connected = true;
                } else {
                    connected = false;
                }
                onConnectionStateChanged(connected);
                reply.writeNoException();
                return true;
            } else if (code == 2) {
                data.enforceInterface("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferCallback");
                String carInfo = getCarInfo();
                reply.writeNoException();
                reply.writeString(carInfo);
                return true;
            } else if (code == 1) {
                data.enforceInterface("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferCallback");
                // A leading int of 0 means the bundle is null; otherwise the bundle's contents
                // follow in the parcel.
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                onDataReceived(bundle);
                reply.writeNoException();
                // The bundle is written back after the call, with the same 1/0 presence flag, so
                // changes made by onDataReceived reach the caller.
                if (bundle != null) {
                    reply.writeInt(1);
                    bundle.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // IBinder.INTERFACE_TRANSACTION
                reply.writeString("com.autonavi.minimap.sdk.car.transfer.IAMapCarTransferCallback");
                return true;
            }
        }
    }
}
