// Stand-in for the kit service framework's service binder base (internal.core.base.ipc.KitServiceStub):
// one transaction, startForegroundService(Intent).
package internal.core.base.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class KitServiceStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "internal.core.base.ipc.IKitService";
    public static final int TRANSACTION_START_FOREGROUND_SERVICE = FIRST_CALL_TRANSACTION;

    protected KitServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract int startForegroundService(Intent intent);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_START_FOREGROUND_SERVICE) {
            data.enforceInterface(DESCRIPTOR);
            Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
            int result = startForegroundService(intent);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
