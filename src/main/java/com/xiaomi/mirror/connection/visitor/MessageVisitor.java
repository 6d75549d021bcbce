/*
 * Opens outgoing message-protocol connections to one remote terminal over a Netty channel pool
 * capped at POOL_SIZE channels. updateRemoteAddress aims a Bootstrap at the terminal's current
 * address and message port and replaces the pool. connect checks the target terminal and wraps the
 * pool in a NettyPoolConnection. The pool handler adds optional client TLS and traffic logging
 * once per new channel. It adds the message codec and handler on each acquire and removes them on
 * release.
 */
package com.xiaomi.mirror.connection.visitor;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ConnectionRequest;
import com.xiaomi.mirror.connection.NettyPoolConnection;
import com.xiaomi.mirror.connection.SSLHelper;
import com.xiaomi.mirror.message.MessageCodec;
import com.xiaomi.mirror.message.MessageInboundHandler;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLEngine;

import org.spongycastle.operator.OperatorCreationException;

public class MessageVisitor implements NettyVisitor {

    public final static String TAG = "MessageVisitor";
    /**
     * With a cap of one, an acquire made while the single channel is in use waits for its release,
     * so all message traffic to the terminal shares one socket.
     */
    public final static int POOL_SIZE = 1;

    public final TerminalImpl mTerminal;
    public final EventLoopGroup mEventLoopGroup;
    public SimpleChannelPool mChannelPool;
    public final ChannelPoolHandler mChannelPoolHandler = new ChannelPoolHandler() {
        @Override
        public void channelReleased(Channel ch) {
            // Removing the codec and handler on release stops the next acquire from adding a
            // second pair to the same channel.
            ch.pipeline().remove(MessageInboundHandler.class);
            ch.pipeline().remove(MessageCodec.class);
        }

        @Override
        public void channelAcquired(Channel ch) {
            // These are added after the TLS and logging handlers, so messages are decoded from
            // decrypted bytes.
            ch.pipeline().addLast(new MessageCodec(), new MessageInboundHandler());
        }

        @Override
        public void channelCreated(Channel ch) throws IOException,
                KeyManagementException,
                KeyStoreException,
                NoSuchAlgorithmException,
                UnrecoverableKeyException,
                CertificateException,
                OperatorCreationException {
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

    public MessageVisitor(TerminalImpl terminal, EventLoopGroup eventLoopGroup) {
        mTerminal = terminal;
        mEventLoopGroup = eventLoopGroup;
        updateRemoteAddress();
    }

    public void updateRemoteAddress() {
        // The old pool is closed asynchronously first, so its channels to the previous address are
        // not reused.
        if (mChannelPool != null) {
            mChannelPool.closeAsync();
        }
        Bootstrap bootstrap = new Bootstrap().group(mEventLoopGroup)
                .channel(NioSocketChannel.class)
                .remoteAddress(mTerminal.getAddress(), mTerminal.getMessagePort())
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                    }
                });

        // FixedChannelPool, unlike SimpleChannelPool, enforces the POOL_SIZE cap.
        mChannelPool = new FixedChannelPool(bootstrap, mChannelPoolHandler, POOL_SIZE);
    }

    public void exit() {
        // The constructor always builds a pool, so mChannelPool is set here.
        mChannelPool.closeAsync();
    }

    @Override
    public NettyPoolConnection connect(ConnectionRequest request) throws IOException {
        // Requests for any terminal other than this visitor's are rejected.
        if (!mTerminal.equals(request.getTerminal())) {
            throw new IOException("bad remote");
        }
        // Unlike HttpVisitor, the URL's port is ignored, and the pool keeps the message port from
        // the last updateRemoteAddress.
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
