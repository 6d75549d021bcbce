// Stand-in for the power keeper's thermal service binder (thermal.IThermalService); the service behind
// it is ThermalServiceStandIn.
package thermal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IThermalService extends IInterface {
    String DESCRIPTOR = "com.miui.powerkeeper.thermal.IThermalService";

    int isInCastingWithCamera() throws RemoteException;

    void registerThermalListener(int[] types, IThermalListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IThermalService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IThermalService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, unlike an AIDL-generated stub, which wraps it in a
            // proxy.
            return local instanceof IThermalService ? (IThermalService) local : null;
        }
    }
}
