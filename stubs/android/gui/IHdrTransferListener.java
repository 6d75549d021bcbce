// Stand-in for the display compositor's HDR transfer callback binder (android.gui.IHdrTransferListener),
// which android-all lacks.
package android.gui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IHdrTransferListener extends IInterface {
    void onHdrTransferChanged(String displayName, int transfer);

    abstract class Stub extends Binder implements IHdrTransferListener {
        public static final String DESCRIPTOR = "android.gui.IHdrTransferListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
