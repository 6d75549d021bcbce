/*
 * Plays both ends of a bulk task. A Netty HTTPS server bound to the PC terminal's address serves a
 * JSON file list at /fileinfo and the file bytes at /file, and logs each request's method and
 * path. Meanwhile the simulated peer sends a RensaFenMessage naming the server's port. The test
 * waits until the app has posted taskcomplete and written the file into the share directory, then
 * checks the saved bytes and that a report was also posted. The event loop is shut down in
 * finally.
 */
package com.xiaomi.mirror.rensafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.connection.SSLHelper;
import com.xiaomi.mirror.message.RensaFenMessage;
import com.xiaomi.mirror.utils.FileUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bulk transfer: a PC offers a task of files on its HTTPS file server; the app fetches them into the share folder and tells the PC the task is complete. */
@RunWith(RobolectricTestRunner.class)
public class RelayBulkTransferTest {

    @Test
    public void pcTaskFilesLandInShareFolderAndTaskCompletes() throws Exception {
        byte[] content = "quarterly report".getBytes(StandardCharsets.UTF_8);
        // One entry, whose size is derived from the content: "quarterly report" is 16 UTF-8 bytes,
        // so the list declares 16.
        byte[] info = ("{\"data\":[{\"type\":0,\"id\":\"f1\",\"name\":\"report.txt\",\"path\":\"\",\"size\":"
                + content.length + "}]}").getBytes(StandardCharsets.UTF_8);
        // Written on the Netty event-loop thread and read by the polling test thread, hence a
        // thread-safe list.
        List<String> asked = new CopyOnWriteArrayList<>();
        NioEventLoopGroup loop = new NioEventLoopGroup(1);
        try (PeerFixture f = PeerFixture.joinPc("pc-bulk", "Bulk PC", true)) {
            // The PC's HTTPS file server at the PC terminal's address (a PC on a basic link has none: any address here).
            Channel server = new ServerBootstrap().group(loop).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            // Uses the app's own SSL context so both ends of the handshake share
                            // its TLS setup; setUseClientMode(false) makes this engine the server
                            // side.
                            SSLEngine engine = SSLHelper.getSslContext().createSSLEngine();
                            engine.setUseClientMode(false);
                            // Pipeline order: TLS decrypts, HttpServerCodec parses, and the
                            // aggregator joins a request of up to 65536 bytes (1 << 16) into one
                            // FullHttpRequest before the handler sees it.
                            ch.pipeline().addLast(new SslHandler(engine), new HttpServerCodec(),
                                    new HttpObjectAggregator(1 << 16), new SimpleChannelInboundHandler<FullHttpRequest>() {
                                        @Override
                                        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                                            // Strips the query string so a request such as
                                            // /api/1.0/file?id=f1 is logged and matched as
                                            // /api/1.0/file.
                                            String path = request.uri().replaceAll("\\?.*", "");
                                            asked.add(request.method() + " " + path);
                                            // Any other path, such as taskcomplete or report, gets
                                            // an empty 200 response.
                                            byte[] body = path.endsWith("/fileinfo") ? info : path.endsWith("/file") ? content : new byte[0];
                                            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                                                    HttpResponseStatus.OK, Unpooled.wrappedBuffer(body));
                                            // Content-Length tells the client where the body ends,
                                            // since the connection is not closed after the
                                            // response.
                                            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
                                            ctx.writeAndFlush(response);
                                        }
                                    });
                        }
                    }).bind(new InetSocketAddress(f.terminal.getAddress(), 0)).sync().channel();
            RensaFenMessage offer = new RensaFenMessage();
            offer.taskId = 4;
            // Binding to port 0 lets the system pick a free port; that port is what the offer
            // tells the app to connect to.
            offer.port = ((InetSocketAddress) server.localAddress()).getPort();
            offer.fileCount = 1;
            f.send(offer);
            File saved = new File(FileUtils.getMiShareDir(), "report.txt");
            PeerFixture.await("task complete", () -> asked.contains("POST /api/1.0/taskcomplete") && saved.exists());
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
            assertTrue(asked.contains("POST /api/1.0/report"));
        } finally {
            loop.shutdownGracefully();
        }
    }
}
