/*
 * Opens outgoing HTTP connections to one remote terminal through a pool of Netty channels.
 * updateRemoteAddress builds a Bootstrap aimed at the terminal's current address and HTTP port and
 * replaces the pool. connect checks that the request targets this terminal, takes any explicit
 * port from its URL, and returns a NettyPoolConnection over the pool. The pool handler sets up
 * each new channel once, with a read timeout, optional client TLS and traffic logging. It adds the
 * HTTP codec stack on each acquire and removes it on each release.
 */
package com.xiaomi.mirror.connection.visitor;

import android.net.Uri;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ConnectionRequest;
import com.xiaomi.mirror.connection.NettyPoolConnection;
import com.xiaomi.mirror.connection.SSLHelper;
import com.xiaomi.mirror.connection.http.HttpClientHandler;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLEngine;

import org.spongycastle.operator.OperatorCreationException;

public class HttpVisitor implements NettyVisitor {

    public final static String TAG = "HttpVisitor";
    public final TerminalImpl mTerminal;
    public final EventLoopGroup mEventLoopGroup;
    /**
     * A connection created earlier keeps the pool it was given, and updateRemoteAddress closes
     * that pool when it builds a new one.
     */
    public SimpleChannelPool mChannelPool;
    public final ChannelPoolHandler mChannelPoolHandler = new ChannelPoolHandler() {
        @Override
        public void channelReleased(Channel ch) {
            Logs.d(TAG, "channelReleased ch=" + ch);
            // Removing the HTTP handlers on release leaves only those from channelCreated, so the
            // next acquire starts with fresh codec state instead of a second codec.
            ch.pipeline().remove(HttpClientHandler.class);
            ch.pipeline().remove(ChunkedWriteHandler.class);
            ch.pipeline().remove(HttpClientCodec.class);
        }

        @Override
        public void channelAcquired(Channel ch) {
            Logs.d(TAG, "channelAcquired ch=" + ch);
            // These are added on each acquire, after the TLS and logging handlers from
            // channelCreated, so HTTP parsing sees decrypted bytes.
            ch.pipeline().addLast(
                    new HttpClientCodec(
                            GlobalConfig.getHttpMaxInitialLineLength(),
                            GlobalConfig.getHttpMaxHeaderSize(),
                            GlobalConfig.getHttpMaxChunkSize()
                    ),
                    new ChunkedWriteHandler(),
                    new HttpClientHandler()
            );
        }

        @Override
        public void channelCreated(Channel ch) throws IOException,
                KeyManagementException,
                KeyStoreException,
                NoSuchAlgorithmException,
                UnrecoverableKeyException,
                CertificateException,
                OperatorCreationException {
            // At the head of the pipeline, this fails and closes a channel with a
            // ReadTimeoutException if nothing is read for 30 seconds, including while it sits idle
            // in the pool.
            ch.pipeline().addFirst(new ReadTimeoutHandler(30));
            if (GlobalConfig.isSSLEnabled()) {
                SSLEngine engine = SSLHelper.getSslContext().createSSLEngine();
                engine.setUseClientMode(true);
                ch.pipeline().addLast(new SslHandler(engine));
            }
            if (DebugConfig.get(DebugConfig.Type.TRAFFIC)) {
                ch.pipeline().addLast(new Logs.TrafficLoggingHandler(TAG));
            }
        }
    };

    public HttpVisitor(TerminalImpl terminal, EventLoopGroup eventLoopGroup) {
        mTerminal = terminal;
        mEventLoopGroup = eventLoopGroup;
        updateRemoteAddress();
    }

    public void updateRemoteAddress() {
        // The old pool is closed asynchronously before the new one is built, so channels pooled
        // for the previous address are not handed out again.
        if (mChannelPool != null) {
            mChannelPool.closeAsync();
        }
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(mEventLoopGroup)
                .channel(NioSocketChannel.class)
                .remoteAddress(mTerminal.getAddress(), mTerminal.getHttpPort())
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(4096))
                .handler(new ChannelInitializer<SocketChannel>() {
                    // The initializer adds nothing; all pipeline setup is done by the pool
                    // handler.
                    @Override
                    public void initChannel(SocketChannel ch) {
                    }
                });
        // SimpleChannelPool has no size limit, so each acquire that finds no idle channel opens a
        // new connection.
        mChannelPool = new SimpleChannelPool(bootstrap, mChannelPoolHandler);
    }

    public void exit() {
        if (mChannelPool != null) {
            mChannelPool.closeAsync();
        }
    }

    @Override
    public NettyPoolConnection connect(ConnectionRequest request) throws IOException {
        // Requests aimed at any terminal other than the one this visitor serves are rejected.
        if (!mTerminal.equals(request.getTerminal())) {
            throw new IOException("bad remote");
        }

        // Uri.getPort returns -1 when the URL has no port, so only an explicit port is adopted;
        // for example, a URL with port 8080 and a stored port of 80 sets 8080. The new port
        // reaches the pool only when updateRemoteAddress rebuilds it.
        int port = Uri.parse(request.getUrl()).getPort();
        if (port > 0 && mTerminal.getHttpPort() != port) {
            mTerminal.setHttpPort(Uri.parse(request.getUrl()).getPort());
        }
        return new NettyPoolConnection(
                ConnectionManagerImpl.get().myTerminal(),
                mTerminal,
                request.getUrl(),
                request.getProtocol(),
                request.getMethod(),
                request.getHeaders(),
                mChannelPool
        );
    }

}
