// Stand-in for the OS vendor framework's foreground app callback binder (miui.process.IForegroundInfoListener).
package miui.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IForegroundInfoListener extends IInterface {
    void onForegroundInfoChanged(ForegroundInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IForegroundInfoListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
