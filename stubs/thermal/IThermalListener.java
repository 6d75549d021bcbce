// Stand-in for the power keeper's thermal callback binder (thermal.IThermalListener).
package thermal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IThermalListener extends IInterface {
    void onThermalStateChanged(String state) throws RemoteException;

    void onTemperatureChanged(int temperature) throws RemoteException;

    /**
     * Attaches no descriptor, unlike an AIDL-generated stub's constructor.
     */
    abstract class Stub extends Binder implements IThermalListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
