/*
 * Declares the report for a MessageData publish and the Binder stub that decodes the service's
 * report transactions into onPublished or onPublishFailed. Subclasses supply the two handlers, and
 * the stub does the parcel reading for them.
 */
package message.publish;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.continuity.messagecenter.MessageData;

public interface PublishResult extends IInterface {

    void onPublished(MessageData message, int result);

    void onPublishFailed(MessageData message, int result);

    /**
     * Reads the format that ParcelableWriter writes: an int flag, then the object only when the
     * flag is non-zero.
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

    abstract class PublishResultStub extends Binder implements PublishResult {
        public PublishResultStub() {
            this.attachInterface(this, "com.xiaomi.continuity.messagecenter.PublishResult");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes, from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION, must carry
            // the interface token. The interface-query code lies above that range.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.xiaomi.continuity.messagecenter.PublishResult");
            }

            // This is IBinder.INTERFACE_TRANSACTION, which answers with the descriptor so a caller
            // can check what this binder implements.
            if (code == 1598968902) {
                reply.writeString("com.xiaomi.continuity.messagecenter.PublishResult");
                return true;
            } else {
                MessageData message;
                int result;
                // Code 1 reports success and code 2 failure. Both read the nullable message and
                // then the int result, and neither writes anything to reply.
                if (code == 1) {
                    message = (MessageData) ParcelableReader.readParcelable(data, MessageData.CREATOR);
                    result = data.readInt();
                    this.onPublished(message, result);
                    return true;
                } else if (code == 2) {
                    message = (MessageData) ParcelableReader.readParcelable(data, MessageData.CREATOR);
                    result = data.readInt();
                    this.onPublishFailed(message, result);
                    return true;
                } else {
                    // Other codes go to Binder's default handling, which returns false for codes
                    // it does not know.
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
