/*
 * Base for the TCP servers here. The constructor builds a Netty ServerBootstrap, binds it
 * synchronously, records the actual port and then calls onListen. Each accepted socket first gets
 * a server-mode SSL handler when GlobalConfig enables SSL and a traffic logger when that debug
 * flag is on, and then the subclass's initChannel appends its own handlers. Binding and onListen
 * run inside this constructor, so subclass overrides are called before the subclass constructor
 * body runs.
 */
package com.xiaomi.mirror.connection.reception;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.connection.SSLHelper;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;

import io.netty.bootstrap.ServerBootstrap;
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

import javax.net.ssl.SSLEngine;

import org.spongycastle.operator.OperatorCreationException;

public abstract class NettyReception {

    public String mName;
    /**
     * Holds the port actually bound, which differs from the requested one when 0 is passed.
     */
    public int mPort;

    public NettyReception(String name,
                          EventLoopGroup eventLoopGroupParent,
                          EventLoopGroup eventLoopGroupChild) throws IOException {
        // Port 0 lets the system choose any free port; the chosen number is read back after
        // binding.
        this(name, 0, eventLoopGroupParent, eventLoopGroupChild);
    }

    public int getPort() {
        return mPort;
    }

    public NettyReception(String name, int port,
                          EventLoopGroup eventLoopGroupParent,
                          EventLoopGroup eventLoopGroupChild) throws IOException {
        mName = name;
        ServerBootstrap b = new ServerBootstrap();
        b.group(eventLoopGroupParent, eventLoopGroupChild)
                .channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.INFO))
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws IOException,
                            KeyManagementException,
                            KeyStoreException,
                            NoSuchAlgorithmException,
                            UnrecoverableKeyException,
                            CertificateException,
                            OperatorCreationException {
                        // addLast puts SSL ahead of everything the subclass adds, so subclass
                        // handlers see decrypted bytes.
                        if (GlobalConfig.isSSLEnabled()) {
                            SSLEngine engine = SSLHelper.getSslContext().createSSLEngine();
                            engine.setUseClientMode(false);
                            ch.pipeline().addLast(new SslHandler(engine));
                        }
                        if (DebugConfig.get(DebugConfig.Type.TRAFFIC)) {
                            // The logger is named after the subclass tag, so traffic lines show
                            // which server they came from.
                            ch.pipeline().addLast(new Logs.TrafficLoggingHandler(mName));
                        }
                        // The subclass hook runs last, so its handlers sit after SSL and logging
                        // in the pipeline.
                        NettyReception.this.initChannel(ch);
                    }
                });
        try {
            // Start the server.
            ChannelFuture f = b.bind(port).sync();

            // The bound address gives the real port; for example, a bind to 0 might return 43127,
            // which mPort then stores and onListen receives.
            mPort = ((InetSocketAddress) f.channel().localAddress()).getPort();
            onListen(mPort);
        } catch (InterruptedException e) {
            // An interrupt during the synchronous bind is wrapped, so callers only have to handle
            // IOException.
            throw new IOException(e);
        }
    }

    public abstract void initChannel(SocketChannel ch);

    public void onListen(int port) {
    }

    public void exit() {
    }

}
