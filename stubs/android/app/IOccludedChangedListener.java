// Stand-in for the OS vendor framework's keyguard-occluded callback binder
// (android.app.IOccludedChangedListener), which android-all lacks.
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOccludedChangedListener extends IInterface {
    void onOccludedChangedCallback(boolean occluded) throws RemoteException;

    /**
     * Has no onTransact, so incoming transactions reach no method, unlike generated AIDL stubs.
     */
    abstract class Stub extends Binder implements IOccludedChangedListener {
        public static final String DESCRIPTOR = "android.app.IOccludedChangedListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
