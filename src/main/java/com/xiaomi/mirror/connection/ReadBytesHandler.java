/*
 * Copies raw bytes from a Netty channel into an OutputStream or a FileChannel and reports the
 * result through a progressive promise. Each constructor appends the handler to the end of the
 * pipeline and creates the promise. channelRead0 copies each buffer and reports progress against
 * the channel's content-length attribute. Whichever of read-complete, channel-inactive or an
 * exception comes first completes the promise, clears that attribute and removes the handler, so
 * one instance serves one transfer.
 */
package com.xiaomi.mirror.connection;

import androidx.annotation.NonNull;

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

public class ReadBytesHandler extends SimpleChannelInboundHandler<ByteBuf> {
    public static final String TAG = "ReadBytesHandler";
    public final OutputStream mOut;
    public final FileChannel mOutChannel;
    /**
     * Completed at most once; the try calls turn later outcomes into no-ops.
     */
    public ChannelProgressivePromise mPromise;
    /**
     * Running total of bytes written, reported as the progress value.
     */
    public long mProgress;

    public ReadBytesHandler(@NonNull Channel channel, OutputStream outputStream) {
        mOut = outputStream;
        mOutChannel = null;
        addToChannel(channel);
        mPromise = channel.newProgressivePromise();
    }

    public ReadBytesHandler(@NonNull Channel channel, FileChannel outputFileChannel) {
        mOutChannel = outputFileChannel;
        mOut = null;
        addToChannel(channel);
        mPromise = channel.newProgressivePromise();
    }

    private void addToChannel(Channel channel) {
        channel.pipeline().addLast(this);
    }

    private void setResult(ChannelHandlerContext ctx, Throwable cause) {
        if (cause == null) {
            mPromise.trySuccess();
        } else {
            mPromise.tryFailure(cause);
        }
        // Clearing the length stops a later transfer on the same channel from reusing this total.
        ctx.channel().attr(Mirror.ATTR_KEY_CONTENT_LENGTH).set(null);
        ctx.pipeline().remove(this);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // A connection that closes before read-complete fails the promise with EOFException.
        setResult(ctx, new EOFException());
        ctx.fireChannelInactive();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Success is declared at the end of the first read batch, not when content-length bytes
        // have arrived.
        setResult(ctx, null);
        ctx.fireChannelReadComplete();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        setResult(ctx, cause);
        ctx.fireExceptionCaught(cause);
    }

    public ChannelProgressivePromise promise() {
        return mPromise;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws IOException {
        Long contentLength = (Long) ctx.channel().attr(Mirror.ATTR_KEY_CONTENT_LENGTH).get();
        // A missing or zero length becomes -1, which Netty's progressive promise treats as an
        // unknown total.
        if (contentLength == null || contentLength == 0L) {
            contentLength = -1L;
        }
        if (msg.isReadable()) {
            int length = msg.readableBytes();

            if (mPromise.isDone()) {
                // Data that arrives after completion is refused; the cause is null if the promise
                // had succeeded.
                throw new IOException("cannot write", mPromise.cause());
            }
            if (mOut != null)
                msg.readBytes(mOut, length);
            else if (mOutChannel != null)
                msg.readBytes(mOutChannel, length);
            // Example: buffers of 1024 and then 512 bytes report progress 1024 and then 1536.
            mProgress += length;
            mPromise.tryProgress(mProgress, contentLength);
        }
    }
}
