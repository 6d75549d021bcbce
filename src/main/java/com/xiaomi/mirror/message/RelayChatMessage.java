/*
 * Carries an opaque byte payload tagged with a package name and converts it to and from the
 * RelayChat protobuf. It holds no session id: getSessionId always returns 0 and setSessionId
 * ignores its argument.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.RelayChat;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

public class RelayChatMessage implements SessionMessage {
    public String pkgName;
    public byte[] content;

    public static RelayChatMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RelayChat.ProtoRelayChat chat = RelayChat.ProtoRelayChat.parseFrom(buffer);
        RelayChatMessage message = new RelayChatMessage();
        message.pkgName = chat.getPkg();
        // toByteArray copies the payload out of the ByteString into a new array.
        message.content = chat.getContent().toByteArray();
        return message;
    }

    public void fill(RelayChat.ProtoRelayChat.Builder builder) {
        // Both fields must be non-null here, because setPkg rejects null and ByteString.copyFrom
        // reads content directly.
        builder.setPkg(pkgName);
        builder.setContent(ByteString.copyFrom(content));
    }

    @Override
    public long getSessionId() {
        return 0;
    }

    @Override
    public void setSessionId(long sessionId) {

    }

    @NonNull
    @Override
    public String toString() {
        return "relaychat{" +
                "pkg=" + pkgName +
                '}';
    }

    @Override
    public int getClassType() {
        return 49;
    }
}
