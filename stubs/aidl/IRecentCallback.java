// Stand-in for the file manager's recent-files callback binder (aidl.IRecentCallback).
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRecentCallback extends IInterface {
    void onComplete() throws RemoteException;

    abstract class Stub extends Binder implements IRecentCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
