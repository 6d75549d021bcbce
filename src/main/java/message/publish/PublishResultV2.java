/*
 * Declares the report for a MessageDataV2 publish and the Binder stub that turns the service's
 * transactions into onSendSuccess or onSendFailed. MessagePublisher.PublishCallback extends this
 * stub. Each report carries the message, a bundle and a reason code, read in that order.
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

public interface PublishResultV2 extends IInterface {

    void onSendSuccess(MessageDataV2 msgData, Bundle shareMemoryBundle, int reasonCode);

    void onSendFailed(MessageDataV2 msgData, Bundle shareMemoryBundle, int reasonCode);

    /**
     * Mirror of ParcelableWriter's format: a zero flag yields null without touching the creator.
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

    abstract class PublishResultV2Stub extends Binder implements PublishResultV2 {

        public PublishResultV2Stub() {
            this.attachInterface(this, "com.xiaomi.continuity.messagecenter.PublishResultV2");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for call codes, so the interface query above that range is
            // answered without one.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.xiaomi.continuity.messagecenter.PublishResultV2");
            }

            // This is IBinder.INTERFACE_TRANSACTION; the reply is the descriptor string.
            if (code == 1598968902) {
                reply.writeString("com.xiaomi.continuity.messagecenter.PublishResultV2");
                return true;
            } else {
                MessageDataV2 messageDataV2;
                Bundle bundle;
                int reasonCode;
                // Code 1 means success. The message and the bundle each have their own presence
                // flag, so either may arrive as null; the reason code follows them.
                if (code == 1) {
                    messageDataV2 = (MessageDataV2) ParcelableReader.readParcelable(data, MessageDataV2.CREATOR);
                    bundle = (Bundle)ParcelableReader.readParcelable(data, Bundle.CREATOR);
                    reasonCode = data.readInt();
                    this.onSendSuccess(messageDataV2, bundle, reasonCode);
                    return true;
                } else if (code == 2) {
                    // Code 2 means failure and uses the same layout. No reply is written in either
                    // case.
                    messageDataV2 = (MessageDataV2) ParcelableReader.readParcelable(data, MessageDataV2.CREATOR);
                    bundle = (Bundle)ParcelableReader.readParcelable(data, Bundle.CREATOR);
                    reasonCode = data.readInt();
                    this.onSendFailed(messageDataV2, bundle, reasonCode);
                    return true;
                } else {
                    // Any other code goes to Binder's default handling.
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
