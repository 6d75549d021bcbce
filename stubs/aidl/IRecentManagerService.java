// Stand-in for the file manager's recent-files service binder (aidl.IRecentManagerService); the
// service behind it is RecentManagerServiceStandIn.
package aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRecentManagerService extends IInterface {
    String DESCRIPTOR = "com.android.fileexplorer.IRecentManagerService";

    void registerCallback(IRecentCallback callback) throws RemoteException;

    Bitmap getThumbnail(String path, int width, int height) throws RemoteException;

    void refresh() throws RemoteException;

    abstract class Stub extends Binder implements IRecentManagerService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Gives null for a binder from another process, whereas generated AIDL code would wrap
         * such a binder in a proxy.
         */
        public static IRecentManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRecentManagerService ? (IRecentManagerService) local : null;
        }
    }
}
