/*
 * Declares the listener registered through MessageCenter.subscribeV2 and the Binder stub that
 * decodes delivery transactions into onMessageV2. These deliveries carry a bundle beside the
 * message, for example one holding a SharedMemory region.
 */
package message.publish;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.continuity.messagecenter.MessageDataV2;

public interface SubscriberListenerV2 extends IInterface {

    void onMessageV2(String srcPkg, String topic, MessageDataV2 message, Bundle shareMemoryBundle);

    /**
     * Same flag-then-object reading as the other ParcelableReader helpers, so a zero flag gives
     * null.
     */
    abstract class ParcelableReader {
        ParcelableReader() {
        }

        public static Object readParcelable(Parcel data, Parcelable.Creator<?> creator) {
            return readNullableParcelable(data, creator);
        }

        public static Object readNullableParcelable(Parcel data, Parcelable.Creator<?> creator) {
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }
    }

    abstract class SubscriberListenerV2Stub extends Binder implements SubscriberListenerV2 {

        public SubscriberListenerV2Stub() {
            this.attachInterface(this, "com.xiaomi.continuity.messagecenter.ISubscriberListenerV2");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes must carry the token; the interface query above that range skips the
            // check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.xiaomi.continuity.messagecenter.ISubscriberListenerV2");
            }

            // This is IBinder.INTERFACE_TRANSACTION, answered with the descriptor.
            if (code == 1598968902) {
                reply.writeString("com.xiaomi.continuity.messagecenter.ISubscriberListenerV2");
                return true;
            } else {
                // Code 1 reads the package, the topic, the nullable message and then the nullable
                // bundle. The reading order must match the sender's writing order.
                if (code == 1) {
                    String srcPkg = data.readString();
                    String topic = data.readString();
                    MessageDataV2 message = (MessageDataV2) ParcelableReader.readParcelable(data, MessageDataV2.CREATOR);
                    Bundle shareMemoryBundle = (Bundle) ParcelableReader.readParcelable(data, Bundle.CREATOR);
                    this.onMessageV2(srcPkg, topic, message, shareMemoryBundle);
                    // Written after onMessageV2 returns, so a two-way caller reading readException
                    // sees success only once the handler has finished.
                    reply.writeNoException();
                    return true;
                } else {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
