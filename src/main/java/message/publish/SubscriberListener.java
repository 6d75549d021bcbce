/*
 * Declares the listener a subscriber registers through MessageCenter.subscribe, and the Binder
 * stub that turns the service's delivery transaction into onMessage.
 */
package message.publish;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.continuity.messagecenter.MessageData;

public interface SubscriberListener extends IInterface {

    void onMessage(String srcPkg, String topic, MessageData message);

    /**
     * Reads an int presence flag and calls the creator only when it is non-zero, matching
     * ParcelableWriter.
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

    abstract class SubscriberListenerStub extends Binder implements SubscriberListener {
        public SubscriberListenerStub() {
            this.attachInterface(this, "com.xiaomi.continuity.messagecenter.ISubscriberListener");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is enforced only for call codes, which lets the interface query below pass
            // without one.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.xiaomi.continuity.messagecenter.ISubscriberListener");
            }

            // This is IBinder.INTERFACE_TRANSACTION: it replies with the descriptor.
            if (code == 1598968902) {
                reply.writeString("com.xiaomi.continuity.messagecenter.ISubscriberListener");
                return true;
            } else {
                // Code 1 reads the source package, the topic and then the nullable message, in the
                // order the sender wrote them.
                if (code == 1) {
                    String srcPkg = data.readString();
                    String topic = data.readString();
                    MessageData message = (MessageData) ParcelableReader.readParcelable(data, MessageData.CREATOR);
                    this.onMessage(srcPkg, topic, message);
                    // Marks the reply as free of exceptions for a caller reading it with
                    // readException. It is written only after onMessage returns.
                    reply.writeNoException();
                    return true;
                } else {
                    // Any other code falls back to Binder's default handling.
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
