/*
 * Declares the client side of a Binder service for topic subscription and publishing, and the
 * proxy that turns each call into a transaction. A caller passes the service's IBinder to
 * MessageCenterStub.asInterface, which returns the local object when the binder lives in this
 * process and otherwise a MessageCenterProxy. Every proxy method writes the interface token and
 * then its arguments in a fixed order. It then sends a numbered transaction and reads back an int
 * result, so the service must read the same fields in the same order under the same code.
 * Parcelable arguments go through ParcelableWriter, whose presence-flag format matches the
 * ParcelableReader helpers of the callback interfaces.
 */
package message.publish;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageDataV2;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.continuity.messagecenter.MessageOptionsV2;
import com.xiaomi.continuity.messagecenter.MessageOptionsV3;

public interface MessageCenter extends IInterface {

    /**
     * The listener goes to the service as a binder, so the service can call back into this process
     * later. The return value is the service's int status.
     */
    int subscribe(String srcPkg, String topic, SubscriberListener callback) throws RemoteException;

    int unsubscribe(String srcPkg, String topic) throws RemoteException;

    int subscribeV2(String srcPkg, String topic, SubscriberListenerV2 callback) throws RemoteException;

    int publish(String packageName, String topic, MessageOptions msgOptions,
                MessageData content, PublishResult callback) throws RemoteException;

    /**
     * shareMemoryBundle carries data outside the message itself, such as the SharedMemory that
     * MessagePublisher stores under "msg_share_memory".
     */
    int publishV2(String packageName, String topic, MessageOptionsV2 msgOptions,
                  MessageDataV2 content, Bundle shareMemoryBundle,PublishResultV2 callback)
            throws RemoteException;

    /**
     * Takes the same arguments as publishV2 in the same order. Only the options class and the
     * transaction code differ.
     */
    int publishV3(String packageName, String topic, MessageOptionsV3 msgOptions,
                  MessageDataV2 content, Bundle shareMemoryBundle,PublishResultV2 callback) throws RemoteException;

    int unpublish(String packageName,String topic) throws RemoteException;


    /**
     * Helpers for the nullable-parcelable wire format: an int flag 1 followed by the object's own
     * fields, or a lone 0 for null.
     */
    abstract class ParcelableWriter {
        ParcelableWriter() {
        }

        /**
         * Behaves the same as writeNullableParcelable, so a null value is accepted and written as
         * the 0 flag.
         */
        public static void writeParcelable(Parcel data, Parcelable value, int flags) {
            writeNullableParcelable(data, value, flags);
        }

        public static void writeNullableParcelable(Parcel data, Parcelable value, int flags) {
            // The flag lets ParcelableReader.readNullableParcelable tell null from an object
            // before calling a creator. For example, a null msgOptions costs one int and is read
            // back as null.
            if (value != null) {
                data.writeInt(1);
                value.writeToParcel(data, flags);
            } else {
                data.writeInt(0);
            }

        }
    }

    /**
     * Base for an in-process implementation of the service: the object is both the Binder and the
     * MessageCenter. Subclasses supply every MessageCenter method, asBinder included.
     */
    abstract class MessageCenterStub extends Binder implements MessageCenter {
        /**
         * Registers this object under the interface descriptor, so asInterface hands a caller in
         * the same process this object itself.
         */
        public MessageCenterStub() {
            attachInterface(this, "com.xiaomi.continuity.messagecenter.IMessageCenter");
        }

        /**
         * Returns null for a null binder. queryLocalInterface finds an object only when the binder
         * is a local stub registered under this descriptor, and the instanceof test rejects any
         * other IInterface registered there. Any other binder, typically a remote one, is wrapped
         * in a new proxy on each call.
         */
        public static MessageCenter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.xiaomi.continuity.messagecenter.IMessageCenter");
                return iin != null && iin instanceof MessageCenter ? (MessageCenter)iin : new MessageCenterProxy(obj);
            }
        }

        /**
         * Holds only the remote binder. Each call obtains its own pair of Parcels, so calls share
         * no buffers.
         */
        public static class MessageCenterProxy implements MessageCenter {
            public IBinder remote;

            public MessageCenterProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the wrapped binder lets callers link death notifications to the remote
                // service, as MessagePublisher does.
                return this.remote;
            }

            @Override
            public int subscribe(String srcPkg, String topic, SubscriberListener callback) throws RemoteException {
                // Parcels come from a pool. The finally block returns both of them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int subscribeResult;
                try {
                    // The token lets the service's enforceInterface reject a parcel meant for
                    // another interface.
                    data.writeInterfaceToken("com.xiaomi.continuity.messagecenter.IMessageCenter");
                    data.writeString(srcPkg);
                    data.writeString(topic);
                    // Sends the listener's binder, and a null listener stays null. The service
                    // later sends its delivery transactions to SubscriberListenerStub through this
                    // binder.
                    data.writeStrongInterface(callback);
                    // Code 1 with flags 0 is a blocking two-way call, so reply has been filled
                    // when transact returns.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply before the result
                    // int is read.
                    reply.readException();
                    subscribeResult = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return subscribeResult;
            }

            @Override
            public int unsubscribe(String srcPkg, String topic) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int unsubscribeResult;
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.messagecenter.IMessageCenter");
                    data.writeString(srcPkg);
                    data.writeString(topic);
                    // Code 2. Only the package and topic are sent, with no callback.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    unsubscribeResult = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return unsubscribeResult;
            }

            @Override
            public int subscribeV2(String srcPkg, String topic, SubscriberListenerV2 callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int subscribeResultV2;
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.messagecenter.IMessageCenter");
                    data.writeString(srcPkg);
                    data.writeString(topic);
                    data.writeStrongInterface(callback);
                    // Code 5. subscribeV2 is numbered after unpublish, so the codes do not follow
                    // the declaration order; keep each code matched to the service.
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    subscribeResultV2 = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return subscribeResultV2;
            }

            @Override
            public int publish(String packageName, String topic, MessageOptions msgOptions,
                               MessageData content, PublishResult callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int publishResult;
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.messagecenter.IMessageCenter");
                    data.writeString(packageName);
                    data.writeString(topic);
                    // Order matters: options, then content, each with its presence flag, then the
                    // callback binder.
                    ParcelableWriter.writeParcelable(data, msgOptions, 0);
                    ParcelableWriter.writeParcelable(data, content, 0);
                    data.writeStrongInterface(callback);
                    // Code 3.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    publishResult = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return publishResult;
            }

            @Override
            public int publishV2(String packageName, String topic, MessageOptionsV2 msgOptions,
                                 MessageDataV2 content, Bundle shareMemoryBundle, PublishResultV2 callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int publishResultV2;
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.messagecenter.IMessageCenter");
                    data.writeString(packageName);
                    data.writeString(topic);
                    ParcelableWriter.writeParcelable(data, msgOptions, 0);
                    ParcelableWriter.writeParcelable(data, content, 0);
                    // The bundle is flattened into the same parcel. A SharedMemory inside it
                    // travels as a file descriptor, so the receiving side gets its own handle to
                    // the region.
                    ParcelableWriter.writeParcelable(data, shareMemoryBundle, 0);
                    data.writeStrongInterface(callback);
                    // Code 6.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    publishResultV2 = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return publishResultV2;
            }

            @Override
            public int publishV3(String packageName, String topic, MessageOptionsV3 msgOptions,
                                 MessageDataV2 content, Bundle shareMemoryBundle, PublishResultV2 callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int publishResultV2;
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.messagecenter.IMessageCenter");
                    data.writeString(packageName);
                    data.writeString(topic);
                    ParcelableWriter.writeParcelable(data, msgOptions, 0);
                    ParcelableWriter.writeParcelable(data, content, 0);
                    ParcelableWriter.writeParcelable(data, shareMemoryBundle, 0);
                    data.writeStrongInterface(callback);
                    // Code 7. Apart from the code, the layout is the same as publishV2, so only
                    // the code tells the service which options class to read.
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    publishResultV2 = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return publishResultV2;
            }

            @Override
            public int unpublish(String packageName, String topic) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int unpublishResult;
                try {
                    data.writeInterfaceToken("com.xiaomi.continuity.messagecenter.IMessageCenter");
                    data.writeString(packageName);
                    data.writeString(topic);
                    // Code 4. Only the package and topic are sent.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    unpublishResult = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return unpublishResult;
            }

        }
    }
}
