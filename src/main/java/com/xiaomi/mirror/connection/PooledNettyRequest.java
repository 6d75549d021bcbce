/*
 * Takes its channel from a Netty ChannelPool at construction, blocking until the pool hands one
 * over. On start it gives the channel back to the pool instead of closing it.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.RemoteDevice;

import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelPool;

import java.io.IOException;

public class PooledNettyRequest extends NettyRequest {
    public final ChannelPool pool;

    public PooledNettyRequest(RemoteDevice source, RemoteDevice target, String address, int port, HttpMethod2 connection, RequestBody conn, ChannelPool pool) throws IOException {
        super(source, target, address, port, connection, conn,  acquireChannel(pool));
        this.pool = pool;
    }

    public static Channel acquireChannel(ChannelPool pool) throws IOException {
        try {
            // Every failure, checked or not, reaches the caller as an IOException; it is wrapped
            // unless it already is one.
            return pool.acquire().syncUninterruptibly().getNow();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void start() {
        if (channel != null) {
            pool.release(channel);
            // Clearing the field before super.start makes the parent skip channel.close, so the
            // pooled channel goes back open.
            channel = null;
        }
        super.start();
    }
}
