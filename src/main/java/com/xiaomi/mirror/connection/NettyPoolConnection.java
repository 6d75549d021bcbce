/*
 * Borrows its Netty channel from a ChannelPool instead of owning it. The channel is acquired while
 * the connection is constructed, and close hands it back to the pool rather than closing it.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.Terminal;

import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelPool;

import java.io.IOException;

public class NettyPoolConnection extends NettyConnection {
    public final ChannelPool mChannelPool;

    public NettyPoolConnection(
            Terminal localTerminal,
            Terminal remoteTerminal,
            String url,
            int protocol,
            Method method,
            Headers headers,
            ChannelPool pool
    ) throws IOException {
        super(localTerminal, remoteTerminal, url, protocol, method, headers, acquireChannel(pool));
        mChannelPool = pool;
    }

    /**
     * Static, because it must run inside the super(...) argument before any field exists. It
     * blocks until the pool completes, rethrows an IOException as is and wraps every other failure
     * in one.
     */
    public static Channel acquireChannel(ChannelPool pool) throws IOException {
        try {
            return pool.acquire().syncUninterruptibly().getNow();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        if (channel() != null) {
            // The channel is returned to the pool and the field is cleared, so super.close() skips
            // closing it but still releases the reference.
            mChannelPool.release(channel());
            super.channel = null;
        }
        super.close();
    }
}
