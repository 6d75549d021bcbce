/*
 * Wraps a Netty Channel as a Connection, turning Netty promises into ConnectionCallback calls.
 * Each write flushes at once and returns a progressive promise. Each read asks the channel to read
 * and hands the bytes to a ReadBytesHandler targeting a stream or file channel. close closes the
 * channel and releases any AdvConnectionReference attached through setConnectionReference.
 */
package com.xiaomi.mirror.connection;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.Terminal;

import io.netty.channel.Channel;
import io.netty.channel.ChannelProgressivePromise;

import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class NettyConnection extends Connection {
    public Channel channel;
    /**
     * Optional reference that close releases. It stays null unless setConnectionReference is
     * called.
     */
    public AdvConnectionReference mReference;

    public NettyConnection(
            Terminal localTerminal,
            Terminal remoteTerminal,
            String url,
            int protocol,
            Method method,
            Headers headers,
            @NonNull Channel channel
    ) {
        super(localTerminal, remoteTerminal, url, protocol, method, headers);
        this.channel = channel;
    }

    public Channel channel() {
        return channel;
    }

    @Override
    public void close() {
        // Subclasses may null channel before calling this, so the check skips the close while
        // still releasing the reference.
        if (channel != null) {
            channel.close();
        }
        if (mReference != null) {
            mReference.release();
        }
    }

    public void setConnectionReference(AdvConnectionReference reference) {
        mReference = reference;
    }

    @Override
    @NonNull
    public String toString() {
        return getClass().getSimpleName() + " {\n" +
                "  start=" + getStart() + "\n" +
                "  end=" + getEnd() + "\n" +
                "  url=" + getUrl() + "\n" +
                "  protocol=" + getProtocol() + "\n" +
                "  channel=" + channel() + "\n" +
                "}";
    }

    public ChannelProgressivePromise write(Object message) {
        // The promise is created first and passed to writeAndFlush, so callers can follow progress
        // and completion of this one message.
        ChannelProgressivePromise promise = channel.newProgressivePromise();
        channel.writeAndFlush(message, promise);
        return promise;
    }

    @Override
    public void write(Object message, ConnectionCallback callback) {
        try {
            // Failures that complete the promise go to onFailure through the listener, and
            // exceptions thrown while starting the write go there too. A null callback is ignored
            // in both cases.
            write(message)
                    .addListener(future -> {
                        if (callback == null) {
                            return;
                        }
                        if (future.isSuccess()) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(future.cause());
                        }
                    });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    public ChannelProgressivePromise read(OutputStream stream) {
        // channel.read() asks Netty for the next inbound data; the returned promise comes from the
        // handler that consumes it.
        channel.read();
        return new ReadBytesHandler(channel, stream).promise();
    }

    @Override
    public void read(OutputStream stream, ConnectionCallback callback) {
        read(stream)
                .addListener(future -> {
                    if (callback == null) {
                        return;
                    }
                    if (future.isSuccess()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(future.cause());
                    }
                });
    }

    /**
     * The parameter shadows the field, so this.channel is the Netty channel and channel is the
     * destination file.
     */
    public ChannelProgressivePromise read(FileChannel channel) {
        this.channel.read();
        return new ReadBytesHandler(this.channel, channel).promise();
    }
}
