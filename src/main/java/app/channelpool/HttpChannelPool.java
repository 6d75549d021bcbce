/*
 * Keeps a Netty SimpleChannelPool of TCP connections to one remote Terminal's HTTP port, and turns
 * each Request for that terminal into a PooledNettyRequest that draws from the pool. The
 * bootstrap's initializer adds nothing, so the pool handler builds each pipeline. channelCreated
 * adds the per-connection layers once: read timeout first, then optional TLS and traffic logging.
 * Each borrow adds the HTTP codec, chunked writer and HttpClientHandler, and each release strips
 * those three so the next borrower starts clean. connect may change the stored HTTP port, but the
 * pool keeps the address and port read when createPool last ran.
 */
package app.channelpool;

import settings.CapabilityChecker;
import settings.LogTags;

import android.net.Uri;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PooledNettyRequest;
import com.xiaomi.mirror.connection.Request;
import com.xiaomi.mirror.connection.SslContexts;

import app.http.HttpClientHandler;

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

public class HttpChannelPool {
    /**
     * Replaced by every createPool call; the previous pool is only asked to close asynchronously.
     */
    public SimpleChannelPool pool;
    public final EventLoopGroup group;
    /**
     * One handler instance is shared by every pool this object creates, so it holds no per-channel
     * state.
     */
    public final ChannelPoolHandler poolHandler = new ChannelPoolHandler() {
        @Override
        public void channelAcquired(Channel ch) {
            MirrorLogger.debug3("HttpVisitor", "channelAcquired ch=" + ch);

            // Added with addLast on each acquire, so these sit behind the SslHandler and HTTP
            // bytes are encrypted. The three CapabilityChecker values are the codec's maximum
            // initial-line length, header size and chunk size.
            ch.pipeline().addLast(
                    new HttpClientCodec(
                            CapabilityChecker.getInitialLineLength(),
                            CapabilityChecker.getHeaderSize(),
                            CapabilityChecker.getMaxChunkSize()),
                    new ChunkedWriteHandler(),
                    new HttpClientHandler());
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
            // addFirst puts the 30-second read timeout at the head of the pipeline; if nothing is
            // read for that long, Netty raises a ReadTimeoutException and closes the channel.
            ch.pipeline().addFirst(new ReadTimeoutHandler(30));
            if (CapabilityChecker.isSslEnabled()) {
                SSLEngine engine = SslContexts.getSharedContext().createSSLEngine();
                // Client mode makes this side start the TLS handshake.
                engine.setUseClientMode(true);
                ch.pipeline().addLast(new SslHandler(engine));
            }
            if (LogTags.isEnabled(LogTags.LogCategory.TRAFFIC)) {
                ch.pipeline().addLast(new MirrorLogger.LoggingHandler("HttpVisitor"));
            }
        }

        @Override
        public void channelReleased(Channel ch) {
            MirrorLogger.debug3("HttpVisitor", "channelReleased ch=" + ch);
            // Removal is by class and mirrors the three handlers added in channelAcquired; Netty's
            // remove(Class) throws if a handler is not present.
            ch.pipeline().remove(HttpClientHandler.class);
            ch.pipeline().remove(ChunkedWriteHandler.class);
            ch.pipeline().remove(HttpClientCodec.class);
        }
    };

    public final Terminal config;

    public HttpChannelPool(Terminal config, EventLoopGroup group) {
        this.config = config;
        this.group = group;

        createPool();
    }

    public PooledNettyRequest connect(Request request) throws IOException {
        // The request must name the same Terminal this pool was built for, compared with equals.
        if (!this.config.equals(request.getTerminal())) {
            throw new IOException("bad remote");
        }

        int port = Uri.parse(request.getUrl()).getPort();
        if ((port > 0) && this.config.getHttpPort() != port) {
            this.config.setHttpPort(Uri.parse(request.getUrl()).getPort());
        }

        // The pool is handed over as it stands; a port changed just above does not alter its
        // remote address.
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
     * Must run after config and group are set, because the bootstrap reads the address and HTTP
     * port from config at this moment.
     */
    public void createPool() {
        if (this.pool != null) {
            this.pool.closeAsync();
        }

        Bootstrap bootstrap = new Bootstrap();
        // Keep-alive is on and Nagle's algorithm is off. Reads use a fixed 4096-byte buffer rather
        // than an adaptive size.
        bootstrap
                .group(this.group)
                .channel(NioSocketChannel.class)
                .remoteAddress(this.config.getAddress(), this.config.getHttpPort())
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(4096))
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                    }
                });
        // SimpleChannelPool sets no upper bound, so concurrent acquires can open several
        // connections.
        this.pool = new SimpleChannelPool(bootstrap, this.poolHandler);
    }
}
