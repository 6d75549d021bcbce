/*
 * Wraps a ClipDataMessage, a TrackLocalTimeMessage and a session id as the clipboard message whose
 * class type is 29. parse decodes the ProtoClipboard and hands its nested data and track time to
 * their own parse methods.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Clipboard;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.TrackLocalTime;

import java.nio.ByteBuffer;

public class ClipboardMessage implements SessionMessage {

    public ClipDataMessage data;
    public TrackLocalTimeMessage trackTime;
    /**
     * Not set by parse; it stays 0 unless some other code assigns it.
     */
    public long receiveTime;

    /**
     * Package-private; other packages use getSessionId and setSessionId.
     */
    long sessionId;

    public static ClipboardMessage parse(ByteBuffer buf) throws InvalidProtocolBufferException {
        Clipboard.ProtoClipboard protoClipboard = Clipboard.ProtoClipboard.parseFrom(buf);
        ClipboardMessage clipboard = new ClipboardMessage();
        clipboard.sessionId = protoClipboard.getSessionId();
        clipboard.data = ClipDataMessage.parse(protoClipboard.getData());
        clipboard.trackTime = TrackLocalTimeMessage.parse(protoClipboard.getTrackTime());
        return clipboard;
    }

    @Override
    public int getClassType() {
        return 29;
    }

    /**
     * Ignores the data and trackTime fields and uses only the builders passed in, so callers must
     * fill dataBuilder and timeBuilder first, for example with data.fill.
     */
    public void fill(Clipboard.ProtoClipboard.Builder builder, Clipdata.ProtoClipData.Builder dataBuilder, TrackLocalTime.ProtoTrackLocalTime.Builder timeBuilder) {
        builder.setSessionId(getSessionId()).setData(dataBuilder).setTrackTime(timeBuilder);
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "clipboard{" +
                "sessionId=" + sessionId +
                ", data=" + data +
                '}';
    }
}
