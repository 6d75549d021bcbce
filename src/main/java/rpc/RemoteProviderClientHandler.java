/*
 * Waits for one inbound reply and exposes it through a promise created on the channel's executor
 * when the handler is added. The first message read completes the promise; closing the channel
 * fails it with EOFException, and an exception fails it with its cause. The handler removes itself
 * once the promise is settled.
 */
package rpc;

import com.xiaomi.mirror.MirrorLogger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.Promise;

import java.io.EOFException;

import settings.LogTags;

public class RemoteProviderClientHandler extends ChannelInboundHandlerAdapter {

    public Promise promise;

    /**
     * Returns null until the handler has been added to a pipeline.
     */
    public Promise getPromise() {
        return promise;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        promise = ctx.executor().newPromise();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        MirrorLogger.warn(LogTags.LogCategory.RPC, "RemoteProviderClientHan", "channelInactive");
        promise.tryFailure(new EOFException());
        ctx.pipeline().remove(this);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // trySuccess keeps only the first message, and messages are not forwarded, so later reads
        // in the same burst are dropped.
        promise.trySuccess(msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
        // Removal waits for the end of the read burst, so every message in the burst reaches
        // channelRead first.
        if (promise.isDone()) {
            ctx.pipeline().remove(this);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        MirrorLogger.warn(LogTags.LogCategory.RPC, "RemoteProviderClientHan", "exceptionCaught", cause);
        promise.tryFailure(cause);
        ctx.pipeline().remove(this);
    }
}
