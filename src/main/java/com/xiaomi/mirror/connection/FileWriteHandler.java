/*
 * Netty inbound handler that copies incoming ByteBuf data into an OutputStream and reports
 * progress through a ChannelProgressivePromise. Construction appends it to the channel pipeline
 * and creates the promise. Each read writes the buffer and reports the bytes written so far
 * against the total stored in the channel's Mirror.attributeKey attribute. The first
 * read-complete, channel close or exception settles the promise through finish. finish also clears
 * that attribute and removes the handler, so one instance serves a single burst of reads.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.Mirror;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileWriteHandler extends SimpleChannelInboundHandler {
    public final FileChannel fileChannel;
    public ChannelProgressivePromise progress;
    public final OutputStream output;
    /**
     * Running count of bytes copied; it is not reset, because the instance is removed after one
     * transfer.
     */
    public long bytesWritten;

    public FileWriteHandler(Channel channel, OutputStream target) {
        this.output = target;
        this.fileChannel = null;
        register(channel);
        this.progress = channel.newProgressivePromise();
    }

    public final void register(Channel channel) {
        channel.pipeline().addLast(this);
    }

    public void writeData(ChannelHandlerContext channelHandlerContext, ByteBuf dataBuff) throws IOException {
        // The expected total is read from the channel attribute on every buffer, so it must be set
        // before data arrives.
        Long totalSize =
                (Long) channelHandlerContext.channel().attr(Mirror.attributeKey).get();
        // A missing or zero total becomes -1, which Netty progress listeners treat as an unknown
        // end.
        if (totalSize == null || totalSize.longValue() == 0) {
            totalSize = Long.valueOf(-1);
        }
        int readableBytes = dataBuff.readableBytes();
        // Empty buffers return early, so no progress event fires for zero bytes.
        if (readableBytes <= 0) {
            return;
        }
        // Once the promise is settled, further data is refused; the cause is null if the promise
        // had succeeded.
        if (this.progress.isDone()) {
            throw new IOException("cannot write", this.progress.cause());
        }
        if (this.output != null) {
            dataBuff.readBytes(this.output, readableBytes);
        } else if (this.fileChannel != null) {
            dataBuff.readBytes(this.fileChannel, readableBytes);
        }
        // Example: buffers of 4096 and 1000 bytes with a total of 8192 report progress 4096/8192,
        // then 5096/8192.
        this.bytesWritten += (long) readableBytes;
        this.progress.tryProgress(this.bytesWritten, totalSize.longValue());
    }

    public ChannelProgressivePromise getProgress() {
        return this.progress;
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        // A close before any read completes fails the promise with EOFException.
        finish(context, new EOFException());
        context.fireChannelInactive();
    }

    @Override
    public void channelRead0(ChannelHandlerContext channelHandlerContext, Object msg)
            throws IOException {
        // SimpleChannelInboundHandler releases the message after this returns, so writeData must
        // consume the buffer synchronously, which it does.
        writeData(channelHandlerContext, (ByteBuf) msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext context) {
        // Success is declared at the end of the first read burst; bytes that arrive later never
        // reach this handler.
        finish(context, null);
        context.fireChannelReadComplete();
    }

    public final void finish(ChannelHandlerContext ctx, Throwable throwable) {
        // trySuccess and tryFailure are ignored once the promise is settled, so only the first
        // outcome counts.
        if (throwable == null) {
            this.progress.trySuccess();
        } else {
            this.progress.tryFailure(throwable);
        }
        // Clearing the size attribute keeps a stale total from carrying over into the next
        // transfer on this channel.
        ctx.channel().attr(Mirror.attributeKey).set(null);
        ctx.pipeline().remove(this);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable throwable) {
        finish(context, throwable);
        context.fireExceptionCaught(throwable);
    }
}
