/*
 * Wraps a received PadShare without interpreting it: parse decodes the bytes into a new instance,
 * and callers inspect the packet's contents through getShare.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.message.proto.SharePc;

import java.nio.ByteBuffer;

public class SharePCParseMessage implements Message {

    private static final String TAG = "SharePCParseMessage";
    private SharePc.PadShare share;
    private long sessionId;
    private boolean isCursorInPad = false;
    private int id;
    private AdvConnectionReference mTempRef;

    /**
     * Each call allocates a new instance instead of obtaining one from MessageFactory; a malformed
     * buffer throws InvalidProtocolBufferException and no message is returned.
     */
    public static SharePCParseMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
        SharePCParseMessage message = new SharePCParseMessage();
        SharePc.PadShare share = SharePc.PadShare.parseFrom(data);
        message.share = share;
        return message;
    }

    public SharePc.PadShare getShare() {
        return share;
    }

    @Override
    public String toString() {
        return "SharePCParseMessage{" +
                "share:" + share +
                '}';
    }
}
