package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.RelayChat;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

/**
 * Carries no session: getSessionId is always 0 and setSessionId discards its argument.
 */
public class RelayChatMessage implements SessionMessage {
    public String pkgName;
    public byte[] content;

    public static RelayChatMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RelayChat.ProtoRelayChat p = RelayChat.ProtoRelayChat.parseFrom(buffer);
        RelayChatMessage message = new RelayChatMessage();
        message.pkgName = p.getPkg();
        message.content = p.getContent().toByteArray();
        return message;
    }

    /**
     * pkgName is passed without a null check, so it must be set before fill is called.
     */
    public void fill(RelayChat.ProtoRelayChat.Builder b) {
        b.setPkg(pkgName);
        b.setContent(ByteString.copyFrom(content));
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
