/*
 * Keeps a pool of at most one TCP connection to a remote Terminal's message port, and wraps each
 * Request for that terminal into a PooledNettyRequest bound to the pool. The empty bootstrap
 * initializer leaves pipeline setup to the pool handler. channelCreated adds optional TLS and
 * traffic logging once per connection, channelAcquired adds the message codec and inbound handler
 * for each borrow, and channelReleased removes both. Unlike the HTTP pool, it adds no read timeout
 * and never changes its port from a request.
 */
package app.channelpool;

import settings.CapabilityChecker;
import settings.LogTags;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PooledNettyRequest;
import com.xiaomi.mirror.connection.Request;
import com.xiaomi.mirror.connection.SslContexts;
import com.xiaomi.mirror.message.MessageCodec;
import com.xiaomi.mirror.message.MessageInboundHandler;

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

public class MessageChannelPool {
    public SimpleChannelPool pool;
    public final EventLoopGroup group;
    public final ChannelPoolHandler poolHandler = new ChannelPoolHandler() {
        @Override
        public void channelAcquired(Channel ch) {
            // Placed after any SslHandler, so messages are encoded before encryption and decoded
            // after decryption.
            ch.pipeline().addLast(new MessageCodec(), new MessageInboundHandler());
        }

        @Override
        public void channelCreated(Channel ch)
                throws IOException,
                KeyManagementException,
                KeyStoreException,
                NoSuchAlgorithmException,
                UnrecoverableKeyException,
                CertificateException,
                OperatorCreationException {
            // TLS setup runs once per connection, not per borrow, because the handshake state must
            // outlive individual acquire and release cycles.
            if (CapabilityChecker.isSslEnabled()) {
                SSLEngine engine = SslContexts.getSharedContext().createSSLEngine();
                engine.setUseClientMode(true);
                ch.pipeline().addLast(new SslHandler(engine));
            }
            if (LogTags.isEnabled(LogTags.LogCategory.TRAFFIC)) {
                ch.pipeline().addLast(new MirrorLogger.LoggingHandler("MessageVisitor"));
            }
        }

        @Override
        public void channelReleased(Channel ch) {
            // Removes only the two per-borrow handlers; TLS and logging stay on the pooled
            // channel. Removing by class throws if a handler is absent.
            ch.pipeline().remove(MessageInboundHandler.class);
            ch.pipeline().remove(MessageCodec.class);
        }
    };

    public final Terminal config;

    public MessageChannelPool(Terminal config, EventLoopGroup group) {
        this.config = config;
        this.group = group;

        createPool();
    }

    public PooledNettyRequest connect(Request request) throws IOException {
        // Requests for any other terminal, compared with equals, are refused before touching the
        // pool.
        if (!this.config.equals(request.getTerminal())) {
            throw new IOException("bad remote");
        }

        return new PooledNettyRequest(
                ConnectionManagerImpl
                        .getInstance()
                        .getLocalTerminal(),
                this.config,
                request.getUrl(),
                request.getPriority(),
                request.getMethod(),
                request.getBody(),
                this.pool);
    }

    /**
     * Closes any earlier pool without waiting, then rebuilds from the current address and message
     * port.
     */
    public void createPool() {
        if (this.pool != null) {
            this.pool.closeAsync();
        }

        Bootstrap bootstrap = new Bootstrap();
        // The message port is read now, so later port changes need another createPool call to
        // reach new connections.
        bootstrap
                .group(this.group)
                .channel(NioSocketChannel.class)
                .remoteAddress(this.config.getAddress(), this.config.getMsgPort())
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                    }
                });
        // FixedChannelPool with a limit of 1 keeps a single live connection. Further acquires wait
        // in Netty's pending queue until that channel is released.
        this.pool = new FixedChannelPool(bootstrap, this.poolHandler, 1);
    }
}
