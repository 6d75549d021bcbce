/*
 * Wraps a Netty Channel as a connection. Messages are written and flushed with a progressive
 * promise, and connect reports the outcome of that write to a ConnectCallback. readTo triggers a
 * channel read and passes the output stream to a FileWriteHandler, returning that handler's
 * progress promise. start closes the channel it holds and releases any AdvConnectionReference set
 * through setCallback.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.RemoteDevice;

import io.netty.channel.Channel;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.OutputStream;

public class NettyRequest extends AbstractConnection {
    /**
     * The field is public and not final. The pooled subclass sets it to null after returning the
     * channel to its pool, and start skips the close when it is null.
     */
    public Channel channel;
    public AdvConnectionReference callback;

    public NettyRequest(RemoteDevice source, RemoteDevice target, String address, int port, HttpMethod2 method2,
        RequestBody requestBody, Channel channel) {
        super(source, target, address, port, method2, requestBody);
        this.channel = channel;
    }

    @Override
    public void start() {
        if (channel != null) {
            channel.close();
        }
        if (callback != null) {
            callback.release();
        }
    }

    @Override
    public void connect(Object args, final ConnectCallback connectCallback) {

        try {
            // If starting the write throws an exception, it is caught below and reported through
            // the same onFailure path as a failed write future.
            ChannelProgressivePromise future = write(args);
            future.addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> writeFuture) throws Exception {
                    // A null callback is allowed: the write still happens and its result is
                    // dropped.
                    if (connectCallback == null) {
                        return;
                    }
                    if (writeFuture.isSuccess()) {
                        connectCallback.onSuccess();
                    } else {
                        connectCallback.onFailure(writeFuture.cause());
                    }
                }
            });
        } catch (Exception e) {
            if (connectCallback != null) {
                connectCallback.onFailure(e);
            }
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public ChannelProgressivePromise readTo(OutputStream bufferedOut) {
        channel.read();
        return new FileWriteHandler(channel, bufferedOut).getProgress();
    }

    public void setCallback(AdvConnectionReference callback) {
        this.callback = callback;
    }

    public ChannelProgressivePromise write(Object message) {
        // The promise is created before the write, so the caller gets one object that tracks both
        // chunk progress and final completion.
        ChannelProgressivePromise chunkWiseProgress = channel.newProgressivePromise();
        channel.writeAndFlush(message, chunkWiseProgress);
        return chunkWiseProgress;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " {\n" +
            "  start=" + getSource() + "\n" +
            "  end=" + getTarget() + "\n" +
            "  url=" + getAddress() + "\n" +
            "  protocol=" + getPort() + "\n" +
            "  channel=" + getChannel() + "\n" +
            "}";
    }
}
