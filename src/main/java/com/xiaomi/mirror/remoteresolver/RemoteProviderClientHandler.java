/*
 * Waits for the first decoded message on a channel and exposes it as a Promise of type T. The
 * promise is created in handlerAdded, so resultPromise returns null until the handler is in a
 * pipeline. The first read completes it; a closed channel fails it with EOFException and an
 * exception fails it with its cause, whichever comes first.
 */
package com.xiaomi.mirror.remoteresolver;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.settings.DebugConfig;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.Promise;

import java.io.EOFException;

public class RemoteProviderClientHandler<T> extends ChannelInboundHandlerAdapter {
    public static final String TAG = "RemoteProviderClientHan";

    public Promise<T> mPromise;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        mPromise = ctx.executor().newPromise();
    }

    public Promise<T> resultPromise() {
        return mPromise;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The cast is unchecked, so a message of the wrong type is not caught here; trySuccess
        // ignores later reads.
        mPromise.trySuccess((T) msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
        // Removed after the read batch that completes the promise, so it handles one response per
        // insertion.
        if (mPromise.isDone()) {
            ctx.pipeline().remove(this);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        Logs.w(DebugConfig.Type.RPC, TAG, "channelInactive");
        mPromise.tryFailure(new EOFException());
        ctx.pipeline().remove(this);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Logs.w(DebugConfig.Type.RPC, TAG, "exceptionCaught", cause);
        mPromise.tryFailure(cause);
        ctx.pipeline().remove(this);
    }
}
