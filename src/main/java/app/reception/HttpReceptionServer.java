/*
 * Accepts HTTP connections on a port chosen by the base class. Each accepted channel gets an HTTP
 * pipeline, added after the base class's optional SSL and traffic-log handlers.
 */
package app.reception;

import app.http.HttpServerHandler;

import com.xiaomi.mirror.MirrorLogger;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.IOException;

import settings.CapabilityChecker;
import settings.LogTags;

/**
 * HTTP 接收服务端
 */
public class HttpReceptionServer extends ReceptionServer {
    private static final String TAG = "HttpReception";
    public HttpReceptionServer(EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws IOException {
        super(TAG, bossGroup, workerGroup);
    }

    @Override
    public void setupChannel(SocketChannel channel) {
        // Decoder size limits come from CapabilityChecker. ChunkedWriteHandler sits before
        // HttpServerHandler, so chunked or streamed responses written by that handler pass through
        // it on the way out.
        channel.pipeline()
                .addLast(
                        new HttpServerCodec(
                                CapabilityChecker.getInitialLineLength(),
                                CapabilityChecker.getHeaderSize(),
                                CapabilityChecker.getMaxChunkSize()),
                        new ChunkedWriteHandler(),
                        new HttpServerHandler());
    }

    @Override
    public void onListen(int port) {
        MirrorLogger.debug5(LogTags.LogCategory.HTTP, TAG, "onListen port=" + port);
    }
}
