/*
 * Base for servers that bind a TCP port on shared boss and worker event loops and let subclasses
 * fill each accepted channel's pipeline. The constructor builds the bootstrap, binds
 * synchronously, stores the real port and calls onListen. For every accepted connection, the child
 * initializer adds an SSL handler and a traffic logger when they are enabled, then calls
 * setupChannel.
 */
package app.reception;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.SslContexts;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.spongycastle.operator.OperatorCreationException;

import settings.CapabilityChecker;
import settings.LogTags;

/**
 * 接收服务端基类：绑定端口，并为每个子 channel 配置 SSL 与流量日志
 */
public abstract class ReceptionServer {
    public int port;
    public String name;

    /**
     * Port 0 asks the OS for any free port; the chosen one is read back after binding.
     */
    public ReceptionServer(String name, EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws IOException {
        this(name, 0, bossGroup, workerGroup);
    }

    public ReceptionServer(String name, int port, EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws IOException {
        this.name = name;
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.INFO))
                .childHandler(new ChannelInitializer() {
                    // The raw ChannelInitializer hands over a plain Channel, so this override
                    // casts it and delegates to the SocketChannel overload below.
                    @Override
                    public void initChannel(Channel ch) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
                        initChannel((SocketChannel) ch);
                    }

                    public void initChannel(SocketChannel channel) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
                        // https server ssl
                        if (CapabilityChecker.isSslEnabled()) {
                            SSLContext sslContext = SslContexts.getSharedContext();
                            SSLEngine sslEngine = sslContext.createSSLEngine();
                            // Server mode makes this side answer the TLS handshake; one engine is
                            // created per channel from the shared context.
                            sslEngine.setUseClientMode(false);
                            channel.pipeline().addLast(new SslHandler(sslEngine));
                        }

                        // log raw data
                        if (LogTags.isEnabled(LogTags.LogCategory.TRAFFIC)) {
                            // Added after the SslHandler, so inbound bytes reach the logger
                            // already decrypted and outbound bytes are logged before encryption.
                            channel.pipeline().addLast(new MirrorLogger.MirrorLoggingHandler(ReceptionServer.this.name));
                        }

                        // Subclass handlers are appended last, behind any SSL and logging
                        // handlers.
                        setupChannel(channel);
                    }
                });

        try {
            // sync blocks the constructing thread until the bind completes; an interrupt while
            // waiting is rethrown as IOException.
            ChannelFuture future = serverBootstrap.bind(port).sync();
            this.port = ((InetSocketAddress) future.channel().localAddress()).getPort();
            // onListen runs inside the base constructor, before any subclass constructor body, so
            // overrides must not depend on subclass instance fields.
            onListen(this.port);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public abstract void setupChannel(SocketChannel channel);

    public abstract void onListen(int port);

    public int getPort() {
        return port;
    }
}
