/*
 * Receiving side of the UI callback binder that is passed to RemoteAuthService.authenticateWithUi.
 * Subclasses implement getUiCallback and onUiMessage. onTransact checks the interface token,
 * answers code 1 with the UI callback object as a binder, and hands code 2's string to
 * onUiMessage.
 */
package app.remoteauth2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.trustservice.IMiRemoteAuthUICallback;

public interface RemoteAuthServiceUICallback extends IInterface {
    IMiRemoteAuthUICallback getUiCallback();

    void onUiMessage(String message);

    abstract class Stub extends Binder implements RemoteAuthServiceUICallback {
        /**
         * Registering the descriptor here means an in-process caller gets this object back from
         * queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, "com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthServiceUICallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user range must carry the matching token; a mismatch makes
            // enforceInterface throw.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthServiceUICallback");
            }
            // The IBinder.INTERFACE_TRANSACTION code is answered with the descriptor string and no
            // token check.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        IMiRemoteAuthUICallback _result = getUiCallback();
                        reply.writeNoException();
                        reply.writeStrongInterface(_result);
                        return true;
                    case 2:
                        onUiMessage(data.readString());
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes fall back to Binder.onTransact.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthServiceUICallback");
                return true;
            }
        }
    }
}
