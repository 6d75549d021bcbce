/*
 * Runs an HTTP server for incoming connections. The inherited constructor binds the port and can
 * add TLS and traffic logging to each socket. initChannel then appends an HTTP codec sized from
 * GlobalConfig limits, chunked-write support and HttpServerHandler, so requests are parsed after
 * any decryption.
 */
package com.xiaomi.mirror.connection.reception;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.connection.http.HttpServerHandler;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.IOException;

public class HttpReception extends NettyReception {
    public static final String TAG = "HttpReception";

    public HttpReception(EventLoopGroup eventLoopGroupParent,
                         EventLoopGroup eventLoopGroupChild) throws IOException {
        // No port is passed, so the base binds port 0 and the system picks a free port, readable
        // afterwards through getPort.
        super(TAG, eventLoopGroupParent, eventLoopGroupChild);
    }

    @Override
    public void initChannel(SocketChannel ch) {
        ch.pipeline().addLast(new HttpServerCodec(
                        GlobalConfig.getHttpMaxInitialLineLength(),
                        GlobalConfig.getHttpMaxHeaderSize(),
                        GlobalConfig.getHttpMaxChunkSize()),
                new ChunkedWriteHandler(),
                new HttpServerHandler()
        );
    }

    @Override
    public void onListen(int port) {
        Logs.d(DebugConfig.Type.HTTP, TAG, "onListen port=" + port);
    }
}
