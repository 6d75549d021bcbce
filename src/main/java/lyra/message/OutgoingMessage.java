/*
 * Carries one message to send together with its target device, progress callback, reply callback
 * and send options. Instances are built through Builder, whose fields are copied in the
 * constructor; the channel listener is set afterwards with setListener. submit hands the object to
 * the message center singleton, and type reports 1 as its Typed kind.
 */
package lyra.message;

import app.lyra.MessageCenter;
import app.lyra.ReplyCallback;
import app.lyra.Typed;

import car.cast.LyraChannel;

import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.message.Message;

public class OutgoingMessage implements Typed {

    public PacketTransferProgressCallback progressCallback;

    public String deviceId;

    public Message message;

    /**
     * The -1 initializer is replaced in the constructor by the builder's value, which is 0 when
     * sequenceId was never called.
     */
    public long sequenceId = -1;

    public String tag;

    public boolean highPriority;

    public int flags;

    public LyraChannel listener;

    public ReplyCallback sendTask;

    /**
     * Builder has no method for retryCount, so it stays 0 unless the builder's public field is set
     * directly.
     */
    public int retryCount;

    /**
     * Copies the builder's fields one by one; listener is not among them, so a new message has a
     * null listener until setListener is called.
     */
    public OutgoingMessage(Builder builder) {
        this.message = builder.message;
        this.deviceId = builder.deviceId;
        this.progressCallback = builder.progressCallback;
        this.highPriority = builder.highPriority;
        this.sequenceId = builder.sequenceId;
        this.flags = builder.flags;
        this.tag = builder.tag;
        this.retryCount = builder.retryCount;
        this.sendTask = builder.sendTask;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public String getTag() {
        return tag;
    }

    public PacketTransferProgressCallback getProgressCallback() {
        return progressCallback;
    }

    public LyraChannel getListener() {
        return listener;
    }

    public Message getMessage() {
        return message;
    }


    public int getFlags() {
        return flags;
    }

    public ReplyCallback getSendTask() {
        return sendTask;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public void submit() {
        MessageCenter.getInstance().dispatch(this);
    }


    public void setListener(LyraChannel listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        // Concatenating with an empty string prints null for a null message instead of throwing.
        return message + "";
    }

    @Override
    public int type() {
        return 1;
    }

    /**
     * Each setter returns the builder for chaining, and unset fields keep Java defaults: null,
     * false or 0. build can be called more than once, each time making a new message from the
     * current values.
     */
    public static class Builder {
        public PacketTransferProgressCallback progressCallback;

        public Message message;

        public String deviceId;

        public boolean highPriority;

        public long sequenceId;

        public String tag;

        public int retryCount;

        public int flags;

        public ReplyCallback sendTask;


        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public OutgoingMessage build() {
            return new OutgoingMessage(this);
        }


        public Builder progressCallback(PacketTransferProgressCallback progressCallback) {
            this.progressCallback = progressCallback;
            return this;
        }

        public Builder message(Message message) {
            this.message = message;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }


        public Builder highPriority(boolean highPriority) {
            this.highPriority = highPriority;
            return this;
        }

        public Builder flags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder sendTask(ReplyCallback sendTask) {
            this.sendTask = sendTask;
            return this;
        }

        public Builder sequenceId(long sequenceId) {
            this.sequenceId = sequenceId;
            return this;
        }
    }
}
