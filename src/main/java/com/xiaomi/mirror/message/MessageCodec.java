/*
 * Netty codec that turns outgoing Message objects into bytes and incoming bytes into Message
 * objects, leaving the wire format to a single MessageConvert. channelActive gives the converter
 * the channel's local address before passing the event on. Encode and decode exceptions are logged
 * rather than rethrown, so a message that fails produces no output.
 */
package com.xiaomi.mirror.message;

import settings.LogTags;

import com.xiaomi.mirror.MirrorLogger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

public class MessageCodec extends ByteToMessageCodec<Message> {
    private final MessageConvert mMessageConvert = new MessageConvert();
    public static final String TAG = "MessageCodec";


    @Override
    public void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) {
        MirrorLogger.debug5(LogTags.LogCategory.MESSAGE, TAG, "sending msg to=" + ctx + " msg=" + msg);
        // If encoding fails, data stays null and nothing is written to out for this message.
        byte[] data = null;
        try {
            data = mMessageConvert.encodeMsg(msg);
        } catch (MessageConvert.EncodeException e) {
            MirrorLogger.warn2(TAG, "encode failed", e);
        }

        if (data != null) {
            out.writeBytes(data);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        mMessageConvert.setLocalAddress((InetSocketAddress) ctx.channel().localAddress());
        // Passing the event on lets later handlers in the pipeline still see the channel become
        // active.
        ctx.fireChannelActive();
    }

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> bytes) {
        // nioBuffer exposes the readable bytes without moving Netty's reader index, which is why
        // skipBytes applies the consumed count afterwards. If nothing is consumed and no message
        // is produced, ByteToMessageCodec waits for more data.
        ByteBuffer input = in.nioBuffer();
        int start = input.position();

        Message msg = null;
        try {
            msg = mMessageConvert.decodeStreamMsg(input);
        } catch (Exception e) {
            MirrorLogger.warn2(TAG, "decode failed", e);
        }

        // advance the netty buffer by what the decoder consumed
        in.skipBytes(input.position() - start);
        if (msg != null) {
            bytes.add(msg);
            MirrorLogger.debug5(LogTags.LogCategory.MESSAGE, TAG, "receiving msg from=" + ctx + " msg=" + msg);
        }
    }
}
