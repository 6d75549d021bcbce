/*
 * Publishes one large byte buffer on a topic by placing it in read-only shared memory and sending
 * only a handle through MessageCenter. Callers set a topic, options (MessageOptionsV2 or
 * MessageOptionsV3) and a result callback on the same object, then call publishBigData; the class
 * of the options selects publishV2 or publishV3. The service reports back through a
 * PublishCallback, which puts the original bytes back into the message before handing it to the
 * caller's PublisherManager.PublishCallback. publishBigData, binderDied and releaseSharedMemory
 * all work on the sharedMemory field. The first two are synchronized on this object, so a death
 * notification cannot close the memory while a publish is running.
 */
package message.publish;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.xiaomi.continuity.messagecenter.MessageDataV2;
import com.xiaomi.continuity.messagecenter.MessageOptionsV2;
import com.xiaomi.continuity.messagecenter.MessageOptionsV3;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Objects;

public class MessagePublisher implements MessageBuilder, IBinder.DeathRecipient {
    public static final String TAG = "message-center-" + MessagePublisher.class.getSimpleName();
    public final MessageCenter messageCenter;
    public final String clientId;
    /**
     * Storing one method reference means unlinkDeath passes the same recipient object the
     * constructor linked. A fresh this::binderDied would be a different object and would not
     * match.
     */
    public final IBinder.DeathRecipient deathRecipient = this::binderDied;
    public String topicName;
    public Parcelable options;
    public PublisherManager.PublishCallback resultCallback;
    public SharedMemory sharedMemory;

    /**
     * If linkToDeath fails, for example because the service is already dead, the failure is only
     * logged and construction still succeeds without a death notification.
     */
    public MessagePublisher(MessageCenter messageCenter, String pkg) {
        this.clientId = pkg;
        this.messageCenter = messageCenter;
        try {
            this.messageCenter.asBinder().linkToDeath(this.deathRecipient, 0);
        } catch (Exception e) {
            Log.e(TAG, "linkToDeath failed: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static String getTag() {
        return TAG;
    }



    @Override
    public MessageBuilder setTopic(String topic) {
        // Null is rejected here with a NullPointerException rather than surfacing later in
        // publishBigData.
        this.topicName = Objects.requireNonNull(topic, "topicName is null");
        return this;
    }

    @Override
    public MessageBuilder setCallback(Object callback) {
        // Callbacks that are not PublisherManager.PublishCallback throw ClassCastException, and null is
        // rejected by setResultCallback.
        return this.setResultCallback((PublisherManager.PublishCallback)callback);
    }

    /**
     * Called when the service process dies. It closes any region still held and clears the field.
     * On an already-closed object getSize throws, and the catch absorbs that.
     */
    @Override
    public synchronized void binderDied() {
        if (this.sharedMemory != null) {
            try {
                if (this.sharedMemory.getSize() > 0) {
                    Log.d(TAG, "binderDied shared memory close");
                    this.sharedMemory.close();
                } else {
                    Log.d(TAG, "mSharedMemory not obtain memory");
                }
            } catch (Exception e) {
                Log.w(TAG, "binderDied Exception : " + e.getMessage());
            } finally {
                this.sharedMemory = null;
            }
        }

    }

    /**
     * The value is not type-checked here. Only MessageOptionsV2 or MessageOptionsV3 leads to a
     * service call; any other value ends in code 1202000.
     */
    public MessageBuilder setOptions(Parcelable options) {
        this.options = options;
        return this;
    }


    public MessageBuilder setResultCallback(PublisherManager.PublishCallback callback) {
        this.resultCallback = Objects.requireNonNull(callback);
        return this;
    }


    /**
     * Returns the service's int result or a local code. The local codes are 3107000 for an empty
     * buffer, 3104000 above 1048576 bytes (1048576 itself passes), and 1202000 for a setup or
     * transport failure or unsupported options. A null buffer, topic or options throws
     * NullPointerException before any of these.
     */
    public synchronized int publishBigData(byte[] msgBuffer) throws RemoteException {
        String tag = TAG;
        Log.d(tag, "publishLinkData msgBuffer size : " + msgBuffer.length);
        Objects.requireNonNull(this.topicName);
        Objects.requireNonNull(this.options);
        if (msgBuffer.length <= 0) {
            Log.e(tag, "publishBigData error, msgBuffer size = 0");
            return 3107000;
        } else if (msgBuffer.length > 1048576) {
            Log.e(tag, "publishBigData error, msgBuffer size > 1M");
            return 3104000;
        } else {
            int reasonCode;
            try {
                // The buffer travels in read-only shared memory; the message itself carries empty arrays.
                this.sharedMemory = SharedMemory.create("lyra_publish_msg_file", msgBuffer.length);
                // A writable mapping is needed to copy the bytes in. setProtect then limits the
                // region and any later mapping of it, the receiver's included, to reading, and the
                // local mapping is removed before sending.
                ByteBuffer mapData = this.sharedMemory.mapReadWrite();
                mapData.put(msgBuffer);
                this.sharedMemory.setProtect(OsConstants.PROT_READ);
                SharedMemory.unmap(mapData);
                Bundle shareMemoryBundle = new Bundle();
                shareMemoryBundle.putParcelable("msg_share_memory", this.sharedMemory);
                // The message body is empty because the bytes travel in shared memory. Flags is
                // set to 1, the same value PublishCallback sets again on success.
                MessageDataV2 messageDataV2 = (new MessageDataV2()).setAttachment(new byte[0]).setPayload(new byte[0]).setFlags(1);
                if (this.messageCenter == null) {
                    Log.e(tag, "mIMessageCenter is null, release mSharedMemory");
                    this.releaseSharedMemory();
                }

                try {
                    // A new PublishCallback per call captures this buffer and the result callback
                    // current at this moment, so later setter calls do not change a publish
                    // already in flight.
                    if (this.options instanceof MessageOptionsV2) {
                        return this.messageCenter.publishV2(this.clientId, this.topicName, (MessageOptionsV2)this.options, messageDataV2, shareMemoryBundle, new PublishCallback(msgBuffer, this.resultCallback));
                    } else if (this.options instanceof MessageOptionsV3) {
                        return this.messageCenter.publishV3(this.clientId, this.topicName, (MessageOptionsV3)this.options, messageDataV2, shareMemoryBundle, new PublishCallback(msgBuffer, this.resultCallback));
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "publishBigData publishV3 error : " + e.getMessage());
                    return 1202000;
                }

                // Reached when the options are neither MessageOptionsV2 nor MessageOptionsV3.
                return 1202000;
            } catch (ErrnoException | IllegalArgumentException e) {
                Log.e(TAG, "publishUpgrade ErrnoException : " + e.getMessage());
                reasonCode = 1202000;
            } finally {
                // Runs on every path, success included. The local handle is closed once the
                // blocking binder call has returned, after the parcel has already carried the
                // descriptor.
                this.releaseSharedMemory();
            }

            return reasonCode;
        }
    }
    /**
     * Call this when done with the publisher. unlinkToDeath throws NoSuchElementException for a
     * recipient that is not linked, and that exception is only logged, so repeat calls are
     * tolerated.
     */
    public void unlinkDeath() {
        try {
            this.messageCenter.asBinder().unlinkToDeath(this.deathRecipient, 0);
        } catch (NoSuchElementException e) {
            Log.w(TAG, "death recipient already released");
        }

    }
    /**
     * Closes only a region whose size is positive. Repeat calls are absorbed: on a closed object
     * getSize throws, and the catch ignores it.
     */
    public final void releaseSharedMemory() {
        if (this.sharedMemory != null) {
            try {
                if (this.sharedMemory.getSize() > 0) {
                    this.sharedMemory.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "releaseShareMemory already release, ignore");
            }
        }

    }

    /**
     * Binder stub that the service calls back on for one publish, sent across processes as the
     * callback binder of publishV2 or publishV3.
     */
    public class PublishCallback extends PublishResultV2.PublishResultV2Stub {
        public final byte[] payload;
        public final PublisherManager.PublishCallback resultCallback;

        public PublishCallback(byte[] payload, PublisherManager.PublishCallback uResultCallback) {
            this.payload = payload;
            this.resultCallback = uResultCallback;
        }

        /**
         * Forwards the failure unchanged, with whatever message and bundle the service sent back.
         */
        @Override
        public void onSendFailed(MessageDataV2 msgData, Bundle shareMemoryBundle, int reasonCode) {
            String tag = getTag();
            Log.d(tag, "onSendFailed reasonCode { " + reasonCode + " }");
            if (this.resultCallback != null) {
                this.resultCallback.onSendFailedV2(msgData, shareMemoryBundle, reasonCode);
            } else {
                Log.e(tag, "PublishUpgradeResult onSendFailed upgradeResult is null");
            }

        }

        /**
         * Puts the original bytes back as the attachment before forwarding. For example, a
         * 300-byte publish reaches the caller as msgData with a 300-byte attachment and an empty
         * payload. Without a result callback nothing is forwarded.
         */
        @Override
        public void onSendSuccess(MessageDataV2 msgData, Bundle shareMemoryBundle, int reasonCode) {
            if (this.resultCallback != null) {
                Log.i(getTag(), "sdk onSendSuccess");
                msgData.setAttachment(this.payload).setPayload(new byte[0]).setFlags(1);
                this.resultCallback.onSendSuccessV2(msgData, shareMemoryBundle, reasonCode);
            } else {
                Log.e(getTag(), "PublishUpgradeResult onSendSuccess upgradeResult is null");
            }

        }
    }
}
