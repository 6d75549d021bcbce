/*
 * Converts a cross-device file share state (start, finish or cancel, with a session id and clip
 * data) between the ProtoCrossFileShare protobuf and this Java object. parse reads a buffer, takes
 * an instance from MessageFactory.obtain, maps the proto action by name onto the int constants and
 * parses the nested clip data. fill goes the other way, but takes the data field from a separately
 * filled clip data builder, not from clipData. onRecycle clears the session id and clip data but
 * not action, so parse or getStateMsg must set action on every reuse.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.CrossFileShare;

import java.nio.ByteBuffer;

public class CrossFileShareMessage implements SessionMessage, Recyclable {
    public static final int ACTION_START = 0;
    public static final int ACTION_FINISH = 1;
    public static final int ACTION_CANCEL = 2;
    public static final int ACTION_UNKNOWN = -1;
    public int action;
    public ClipDataMessage clipData;
    private long sessionId;

    public CrossFileShareMessage() {
    }

    /**
     * Maps 0, 1 and 2 to their names; any other value prints as its decimal number, so
     * ACTION_UNKNOWN shows as "-1".
     */
    public static String actionToString(int action) {
        if (action != 0) {
            if (action != 1) {
                return action != 2 ? Integer.toString(action) : "CANCEL";
            }
            return "FINISH";
        }
        return "START";
    }

    /**
     * Uses new rather than MessageFactory.obtain and leaves clipData null, so toString omits the
     * data part; fill never reads clipData anyway.
     */
    public static CrossFileShareMessage getStateMsg(int action, long sessionId) {
        CrossFileShareMessage crossFileShareMessage = new CrossFileShareMessage();
        crossFileShareMessage.action = action;
        crossFileShareMessage.setSessionId(sessionId);
        return crossFileShareMessage;
    }

    public static CrossFileShareMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        CrossFileShare.ProtoCrossFileShare share = CrossFileShare.ProtoCrossFileShare.parseFrom(byteBuffer);
        CrossFileShareMessage message = MessageFactory.obtain(CrossFileShareMessage.class);
        // The mapping is by enum name, not number: CANCEL becomes 2 and FINISH becomes 1. Any
        // other proto action, including an unrecognized wire number, collapses to ACTION_UNKNOWN,
        // so that number is lost here even though fill can send raw numbers.
        switch (share.getAction()) {
            case START:
                message.action = ACTION_START;
                break;
            case CANCEL:
                message.action = ACTION_CANCEL;
                break;
            case FINISH:
                message.action = ACTION_FINISH;
                break;
            default:
                message.action = ACTION_UNKNOWN;
                break;
        }
        message.setSessionId(share.getSessionId());
        // Parsed for every action, not only START; a message without data hands
        // ClipDataMessage.parse the proto default instance.
        message.clipData = ClipDataMessage.parse(share.getData());
        return message;
    }

    /**
     * The data field is taken from clipDataBuilder, not from clipData, so the caller must fill it
     * before calling.
     */
    public void fill(CrossFileShare.ProtoCrossFileShare.Builder builder, Clipdata.ProtoClipData.Builder clipDataBuilder) {
        CrossFileShare.ProtoCrossFileShare.Action action;
        switch (this.action) {
            case 0:
                action = CrossFileShare.ProtoCrossFileShare.Action.START;
                break;
            case 1:
                action = CrossFileShare.ProtoCrossFileShare.Action.FINISH;
                break;
            case 2:
                action = CrossFileShare.ProtoCrossFileShare.Action.CANCEL;
                break;
            default:
                action = CrossFileShare.ProtoCrossFileShare.Action.UNRECOGNIZED;
                break;
        }
        builder.setSessionId(getSessionId()).setData(clipDataBuilder);
        // Generated protobuf setters reject UNRECOGNIZED, so an unknown int goes out through
        // setActionValue unchanged; for example action 5 is sent as 5 and ACTION_UNKNOWN as -1.
        if (action == CrossFileShare.ProtoCrossFileShare.Action.UNRECOGNIZED) {
            builder.setActionValue(this.action);
        } else {
            builder.setAction(action);
        }
    }

    public int getClassType() {
        return 87;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public void onRecycle() {
        setSessionId(0L);
        this.clipData = null;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CrossFileShareMessage{");
        sb.append("sessionId=");
        sb.append(this.sessionId);
        sb.append(", ");
        sb.append("action=");
        sb.append(actionToString(this.action));
        // The data part appears only when clipData is set, as it is after parse.
        if (this.clipData != null) {
            sb.append(", ");
            sb.append("data=");
            sb.append(this.clipData);
        }
        sb.append("}");
        return sb.toString();
    }
}
