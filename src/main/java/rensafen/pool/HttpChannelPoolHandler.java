/*
 * Netty pool hooks that track channels in the owning HttpChannelPool's collection and build each
 * new channel's pipeline. channelCreated adds optional TLS in client mode, optional traffic
 * logging, then the HTTP client codec, and arranges for a closed channel to be released back to
 * the pool. channelAcquired adds the channel to the tracked collection; channelReleased removes it
 * and drops the last pipeline handler.
 */
package rensafen.pool;

import settings.CapabilityChecker;
import settings.LogTags;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.SslContexts;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLEngine;

import org.spongycastle.operator.OperatorCreationException;

public class HttpChannelPoolHandler implements ChannelPoolHandler {
    public final HttpChannelPool pool;

    public HttpChannelPoolHandler(HttpChannelPool pool2) {
        this.pool = pool2;
    }

    @Override
    public void channelAcquired(Channel ch) {
        MirrorLogger.debug5(LogTags.LogCategory.RENSAFEN, "RensaFenTask", "acquiring channel" + ch);
        HttpChannelPool.getChannels(this.pool).add(ch);
    }

    @Override
    public void channelReleased(Channel ch) {
        MirrorLogger.debug5(LogTags.LogCategory.RENSAFEN, "RensaFenTask", "releasing channel" + ch);
        HttpChannelPool.getChannels(this.pool).remove(ch);
        // This drops the last pipeline handler on every release, so each release shortens the
        // pipeline by one handler.
        ch.pipeline().removeLast();
    }

    @Override
    public void channelCreated(Channel ch) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
        if (CapabilityChecker.isSslEnabled()) {
            SSLEngine engine = SslContexts.getSharedContext().createSSLEngine();
            engine.setUseClientMode(true);
            // SslHandler is added before the codec, so inbound bytes are decrypted before HTTP
            // decoding and outbound requests are encrypted after encoding.
            ch.pipeline().addLast(new SslHandler(engine));
        }
        if (LogTags.isEnabled(LogTags.LogCategory.TRAFFIC)) {
            ch.pipeline().addLast(new MirrorLogger.MirrorLoggingHandler("RensaFenTask"));
        }
        // Codec limits come from CapabilityChecker as initial line length, header size and chunk
        // size, in that constructor order.
        ch.pipeline().addLast(new HttpClientCodec(CapabilityChecker.getInitialLineLength(), CapabilityChecker.getHeaderSize(), CapabilityChecker.getMaxChunkSize()));
        ch.closeFuture().addListener((ChannelFutureListener) future -> {
            // Closing a channel releases it back to the channel pool, but only while the pool
            // still has one set.
            if (HttpChannelPool.getChannelPool(pool) != null) {
                HttpChannelPool.getChannelPool(pool).release(future.channel());
            }
        });
    }
}
