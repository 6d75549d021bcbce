/*
 * Wraps a decoded ScreenCastPc.ScreenCast: parse fills a new instance from the buffer,
 * getSourceCast returns it, and toString prints it.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.ScreenCastPc;

import java.nio.ByteBuffer;

public class ScreenCastPCMessage implements Message {
    private ScreenCastPc.ScreenCast sourceCast;

    /**
     * Malformed input throws InvalidProtocolBufferException, so no partly filled instance is
     * returned.
     */
    public static ScreenCastPCMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        ScreenCastPCMessage message = new ScreenCastPCMessage();
        message.sourceCast = ScreenCastPc.ScreenCast.parseFrom(buffer);
        return message;
    }

    @Override
    public int getClassType() {
        return 53;
    }

    public ScreenCastPc.ScreenCast getSourceCast() {
        return sourceCast;
    }

    @Override
    public String toString() {
        return "ScreenCastPCMessage{" +
                "sourceRequest:" + sourceCast +
                '}';
    }
}
