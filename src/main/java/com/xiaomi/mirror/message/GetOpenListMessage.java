/*
 * Carries a request for the "open with" list for a file extension within a session, mapped to and
 * from ProtoGetOpenWithList.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.OpenWith;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GetOpenListMessage implements SessionMessage {
    long sessionId;
    public String extension;

    @Override
    public int getClassType() {
        // Fixed type tag for this class.
        return 44;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    public static GetOpenListMessage parse(ByteBuffer buffer) throws IOException {
        OpenWith.ProtoGetOpenWithList getOpen = OpenWith.ProtoGetOpenWithList.parseFrom(buffer);
        GetOpenListMessage message = new GetOpenListMessage();
        message.setSessionId(getOpen.getSessionId());
        // Protobuf returns an empty string when the field is absent, so this is never null after
        // parsing.
        message.extension = getOpen.getExtension();
        return message;
    }

    public void fill(OpenWith.ProtoGetOpenWithList.Builder builder) {
        // extension must be non-null, because the protobuf string setter rejects null.
        builder.setSessionId(getSessionId()).setExtension(extension);
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "getOpenList" +
                "{" +
                "sessionId=" + sessionId +
                ", ext=" + extension +
                '}';
    }
}
