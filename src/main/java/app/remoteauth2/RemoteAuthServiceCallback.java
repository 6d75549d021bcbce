/*
 * Receiving side of the result callback binder that is passed to RemoteAuthService. Subclasses
 * implement getCallback and onResult. onTransact checks the interface token and sends code 1 to
 * getCallback, writing its object back as a binder, and code 2 to onResult with the string read
 * from the parcel.
 */
package app.remoteauth2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.trustservice.IMiRemoteAuthCallback;

public interface RemoteAuthServiceCallback extends IInterface {
    IMiRemoteAuthCallback getCallback();

    void onResult(String resultJson);

    abstract class Stub extends Binder implements RemoteAuthServiceCallback {
        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface in
         * the same process returns it directly.
         */
        public Stub() {
            attachInterface(this, "com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthServiceCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This range covers the user transaction codes (FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION). enforceInterface throws when the parcel's token does not
            // match the descriptor.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthServiceCallback");
            }
            // 1598968902 is IBinder.INTERFACE_TRANSACTION. Replying with the descriptor lets a
            // caller check which interface this binder implements.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        IMiRemoteAuthCallback _result = getCallback();
                        reply.writeNoException();
                        reply.writeStrongInterface(_result);
                        return true;
                    case 2:
                        onResult(data.readString());
                        reply.writeNoException();
                        return true;
                    default:
                        // Other codes go to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthServiceCallback");
                return true;
            }
        }
    }
}
