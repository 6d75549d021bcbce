/*
 * Serves HTTP/1.1 requests from known peer terminals and turns the application's replies into
 * responses. channelActive drops unknown or self connections. Each request is matched to a
 * RemoteFileProvider callback through ResourceManagerImpl and opened as a NettyRequest. Multipart
 * POST file uploads are decoded and passed on as ByteBufs, and other bodies are forwarded as bare
 * buffers. Outbound, write converts throwables, streams, ByteBuffers, strings and HTTP objects
 * into a response for the current request. The keepAlive, responded and headerSent flags tie the
 * two directions together: one request is handled at a time, writes after a finished response are
 * refused, and the connection closes after responding when keep-alive is off.
 */
package app.http;

import app.exception.BadPositionException;
import app.exception.ChainedException;
import app.exception.NotSupportedException;
import app.exception.WrapRuntimeException;
import app.remote.ContentUriInputStream;
import app.remote.RemoteFileProvider;
import app.remote.ResourceManagerImpl;
import settings.CapabilityChecker;
import settings.LogTags;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.HttpMethod2;
import com.xiaomi.mirror.connection.NettyRequest;

import rpc.RpcException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.stream.ChunkedStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

import static settings.LogTags.LogCategory.HTTP;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_TYPE;

/**
 * ChannelDuplexHandler under HTTP/1.1
 */
public class HttpServerHandler extends ChannelDuplexHandler {
    // 是否在响应上开启HTTP keep-alive, HTTP/1.1默认开启(除非请求中Connection为close)，但是HTTP/1.0默认关闭
    // 服务端确定响应no-keepalive以后，后续关于这个请求的消息一律按照no-keepalive策略传输
    public boolean keepAlive = false;
    // 当前请求的处理是否已经响应结束，或是已经触发exceptionCaught
    public boolean responded = true;
    // 是否已写出响应头
    public boolean headerSent = false;
    // 当前处理的请求信息
    public HttpRequest request;
    // POST形式处理，主要为了处理MultipartFile文件格式
    public HttpPostRequestDecoder postDecoder;

    /**
     * 生成完整态响应
     */
    public static HttpResponse createFullResponse(HttpResponseStatus status, ByteBuf byteBuf, boolean keepAlive) {
        // Content-Length equals the buffer's readable bytes, so a 5-byte body gives 5. The buffer
        // becomes the response content, and ownership passes to the response.
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, byteBuf);
        HttpUtil.setContentLength(res, res.content().readableBytes());
        // On HTTP/1.1, false adds Connection: close and true removes the Connection header.
        HttpUtil.setKeepAlive(res, keepAlive);
        return res;
    }

    /**
     * 生成文本形式的完整态消息
     */
    public static HttpResponse createTextResponse(HttpResponseStatus status, ByteBufAllocator alloc, String text, boolean keepAlive) {
        // The length counts UTF-8 bytes, not characters: the text é gives Content-Length 2.
        ByteBuf byteBuf = ByteBufUtil.encodeString(alloc, CharBuffer.wrap(text), StandardCharsets.UTF_8);
        return createFullResponse(status, byteBuf, keepAlive);
    }

    /**
     * 生成无内容的Response
     */
    public static HttpResponse createEmptyResponse(HttpResponseStatus status, boolean keepAlive) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        HttpUtil.setContentLength(res, 0);
        HttpUtil.setKeepAlive(res, keepAlive);
        return res;
    }

    /**
     * Passes an uploaded file's bytes to the next inbound handler. The total length is stored
     * first in the channel's Mirror.attributeKey attribute, so the receiver knows the expected
     * size. The upload is deleted at the end, so its data is gone once this returns.
     */
    public final void writeFileUpload(ChannelHandlerContext ctx, FileUpload fileUpload) throws IOException {
        ctx.channel().attr(Mirror.attributeKey).set(fileUpload.length());
        if (!fileUpload.isInMemory()) {
            FileChannel fileChannel = FileChannel.open(fileUpload.getFile().toPath(), StandardOpenOption.READ);
            // A disk-backed upload is read through one io buffer of getMaxChunkSize() bytes, which
            // is refilled on each pass.
            ByteBuf payload = ctx.alloc().ioBuffer(CapabilityChecker.getMaxChunkSize());
            int read;
            // Each read fills the writable region through an NIO view, which does not move the
            // ByteBuf's indices, so the writer index is advanced by hand. The loop stops when read
            // returns -1 at end of file.
            while ((read = fileChannel.read(payload.nioBuffer(payload.writerIndex(), payload.writableBytes()))) >= 0) {
                payload.writerIndex(payload.writerIndex() + read);
                // The extra retain lets downstream release its reference while this loop keeps the
                // buffer. Because the same buffer is cleared and refilled on the next pass,
                // downstream must consume it before returning.
                payload.retain();
                ctx.fireChannelRead(payload);
                payload.clear();
            }
            // Drops the loop's own reference once the file is exhausted.
            payload.release();
            fileChannel.close();
        } else {
            ByteBuf b = fileUpload.getByteBuf();
            // An in-memory upload is passed as a retained duplicate: it shares the bytes but has
            // its own indices and reference, so a downstream release does not free the upload's
            // data.
            ctx.fireChannelRead(b.retainedDuplicate());
        }
        fileUpload.delete();
    }

    /**
     * Binds a request to a registered callback. Unknown peers are closed. The URI is then
     * normalised and looked up, and the callback's onOpen receives a NettyRequest carrying the
     * peer and local terminals, method, headers and channel.
     */
    public final void handleRequest(ChannelHandlerContext ctx, HttpRequest request) throws FileNotFoundException {
        this.request = request;
        keepAlive = HttpUtil.isKeepAlive(request);
        Terminal localTerminal = ConnectionManagerImpl.getInstance().getLocalTerminal();
        InetAddress remoteAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
        Terminal remoteTerminal = ConnectionManagerImpl.getInstance().resolveTerminal(remoteAddress);
        if (remoteTerminal == null) {
            MirrorLogger.error("HttpServerHandler", "unknown visitor! ctx=" + ctx);
            ctx.close();
            return;
        }
        // 按是否启用安全连接设置scheme，authority统一改写为localhost
        Uri uri = Uri.parse(request.uri()).buildUpon()
                .scheme(CapabilityChecker.isSslEnabled() ? "https" : "http")
                .encodedAuthority("localhost")
                .build();
        RemoteFileProvider.Callback callback = ResourceManagerImpl.getInstance().findHandler(uri);
        if (callback == null) {
            MirrorLogger.error("HttpServerHandler", "not found: " + uri);
            throw new ChainedException();
        }

        // Methods other than these five leave method null, and the request is still opened with
        // it.
        HttpMethod2 method;
        if (HttpMethod.GET.equals(request.method()))
            method = HttpMethod2.GET;
        else if (HttpMethod.POST.equals(request.method())) {
            method = HttpMethod2.POST;
            // 只有post请求可能使用到POST http request decoder
            postDecoder = new HttpPostRequestDecoder(request);
        } else if (HttpMethod.PUT.equals(request.method()))
            method = HttpMethod2.PUT;
        else if (HttpMethod.DELETE.equals(request.method()))
            method = HttpMethod2.DELETE;
        else if (HttpMethod.PATCH.equals(request.method()))
            method = HttpMethod2.PATCH;
        else
            method = null;

        // The headers are copied into a RequestHeaders, so the NettyRequest holds its own header
        // map rather than the decoder's.
        NettyRequest nettyRequest = new NettyRequest(remoteTerminal, localTerminal,
                uri.toString(), 1, method, new RequestHeaders(request.headers()), ctx.channel());
        callback.onOpen(uri.toString(), nettyRequest);
    }

    /**
     * Returns null for anything that is not a Throwable, which write takes as the signal to try
     * its other message kinds. keepAlive is forced off so the connection closes after the error.
     */
    public final HttpResponse createErrorResponse(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof Throwable))
            return null;
        Throwable e = (Throwable) msg;
        keepAlive = false;
        HttpResponse response;

        String formattedJson;
        String mediaType;
        // For an RpcException, its own text becomes the JSON body, while the status is chosen from
        // the throwable it wraps.
        if (e instanceof RpcException) {
            formattedJson = e.toString();
            e = ((RpcException) e).getThrowable();
            mediaType = "application/json";
        } else {
            // 如果启用日志，则输出详细的异常信息
            if (LogTags.isEnabled(HTTP)) {
                formattedJson = Log.getStackTraceString(e);
            } else {
                formattedJson = e.toString();
            }
            mediaType = "text/plain";
        }

        // Types are checked in this order and the first match wins. Bad input gives 400;
        // BadPositionException or IllegalStateException gives 403; ChainedException or any
        // IOException gives 404; NotSupportedException gives 411. Anything else, including a null
        // throwable inside an RpcException, gives 500.
        if (e instanceof WrapRuntimeException || e instanceof IllegalArgumentException
                || e instanceof UnsupportedOperationException)
            response = createTextResponse(HttpResponseStatus.BAD_REQUEST, ctx.alloc(), formattedJson, false);
        else if (e instanceof BadPositionException || e instanceof IllegalStateException)
            response = createTextResponse(HttpResponseStatus.FORBIDDEN, ctx.alloc(), formattedJson, false);
        else if (e instanceof ChainedException || e instanceof IOException)
            response = createTextResponse(HttpResponseStatus.NOT_FOUND, ctx.alloc(), formattedJson, false);
        else if (e instanceof NotSupportedException)
            response = createTextResponse(HttpResponseStatus.LENGTH_REQUIRED, ctx.alloc(), formattedJson, false);
        else
            response = createTextResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR, ctx.alloc(), formattedJson, false);
        // The result reads like text/plain; charset=utf-8.
        response.headers().set(CONTENT_TYPE, mediaType + "; " + HttpHeaderValues.CHARSET.toString() + "=utf-8");
        return response;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Peers that resolveTerminal cannot map, and connections from the local terminal, are
        // closed before later handlers see the channel as active.
        InetAddress remoteAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
        Terminal remoteTerminal = ConnectionManagerImpl.getInstance().resolveTerminal(remoteAddress);
        if (remoteTerminal == null) {
            MirrorLogger.error("HttpServerHandler", "unknown visitor! ctx=" + ctx);
            ctx.close();
            return;
        }
        if (ConnectionManagerImpl.getInstance().getLocalTerminal().equals(remoteTerminal)) {
            MirrorLogger.error("HttpServerHandler", "self-connect denied");
            ctx.close();
            return;
        }
        ctx.fireChannelActive();
    }

    /**
     * 处理来自客户端的消息
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws IOException {
        // Requests are handled one at a time. Content of a request is forwarded or decoded, and
        // the end of its body guarantees some response.
        MirrorLogger.verbose(HTTP, "HttpServerHandler", "reading msg=" + msg);
        if (msg instanceof HttpObject) // HttpRequest, HttpResponse, HttpContent
        {
            if (msg instanceof HttpRequest) {
                // A new request while the previous one has no response yet closes the connection,
                // so requests are never pipelined.
                if (!responded) {
                    MirrorLogger.error("HttpServerHandler", "New request before responded! Close.");
                    ctx.close();
                    return;
                }
                responded = false; // 该请求开始响应
                // A new request starts with no header written.
                headerSent = false;
                handleRequest(ctx, (HttpRequest) msg);
            }
            // A FullHttpRequest also reaches this block right after handleRequest, because it is
            // both request and content.
            if (msg instanceof HttpContent) {
                // getMimeType drops parameters, so multipart/form-data; boundary=x matches.
                if (request.method().equals(HttpMethod.POST) &&
                        TextUtils.equals(HttpHeaderValues.MULTIPART_FORM_DATA.toString(), HttpUtil.getMimeType(request))) {
                    // Without a decoder the chunk is dropped, and it is released here because it
                    // is not forwarded.
                    if (postDecoder == null) {
                        ((HttpContent) msg).release();
                        return;
                    }
                    try {
                        try {
                            // The chunk is released in finally whether or not offer succeeds,
                            // because this handler never passes it on.
                            postDecoder.offer((HttpContent) msg);
                        } finally {
                            ((HttpContent) msg).release();
                        }
                        // Only FileUpload parts are passed on; other part types, such as form
                        // attributes, are skipped. Once the last chunk has been consumed, hasNext
                        // throws EndOfDataDecoderException, which marks the normal end of the
                        // body.
                        while (postDecoder.hasNext()) {
                            InterfaceHttpData data = postDecoder.next();
                            if (data != null) {
                                switch (data.getHttpDataType()) {
                                    case FileUpload:
                                        writeFileUpload(ctx, (FileUpload) data);
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (e instanceof HttpPostRequestDecoder.EndOfDataDecoderException) {
                            // not finished, cancel
                            if (postDecoder != null && postDecoder.currentPartialHttpData() != null) {
                                throw new WrapRuntimeException(e);
                            }
                            // A finished upload is answered with an empty 200. Written from this
                            // context, it bypasses this handler's write and its responded check.
                            // Setting responded keeps the end-of-body block below from answering
                            // again.
                            ChannelFuture f = ctx.writeAndFlush(createEmptyResponse(HttpResponseStatus.OK, keepAlive));
                            responded = true;
                            if (!keepAlive)
                                f.addListener(ChannelFutureListener.CLOSE);
                            // Destroying the decoder frees its buffered data, and nulling it lets
                            // the next request start without it.
                            if (postDecoder != null) {
                                postDecoder.destroy();
                                postDecoder = null;
                            }
                        } else if (e instanceof HttpPostRequestDecoder.ErrorDataDecoderException) {
                            // Malformed multipart data also maps to 400 through
                            // WrapRuntimeException.
                            throw new WrapRuntimeException(e);
                        } else {
                            // Other failures, including an IOException from writeFileUpload, go on
                            // to exceptionCaught unchanged.
                            throw e;
                        }
                    }
                } else {
                    // Non-multipart bodies go downstream as bare ByteBufs, and the receiver takes
                    // over releasing them.
                    ctx.fireChannelRead(((HttpContent) msg).content());
                }

                if (msg instanceof LastHttpContent) {
                    // 不论请求读入是否完毕，都可以认为完成了读取状态的传递
                    ctx.fireChannelReadComplete();
                    // If nothing has answered by the end of the body, an empty 200 is sent. Like
                    // the upload reply, it is written from this context and so skips this
                    // handler's write.
                    if (!responded) {
                        // 如果没有response过，要给一个基本的response
                        ChannelFuture f = ctx.writeAndFlush(createEmptyResponse(HttpResponseStatus.OK, keepAlive));
                        responded = true;
                        if (!keepAlive)
                            f.addListener(ChannelFutureListener.CLOSE);
                    }
                    // Clearing the request means content with no new request head in front of it
                    // finds no request.
                    request = null;
                }
            }
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Left empty so transport read-complete events stop here; channelRead fires one only at the
     * end of each request body.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        MirrorLogger.error("HttpServerHandler", "exceptionCaught", cause);
        // If a response is already complete, the connection is just closed. Otherwise the cause is
        // written through the pipeline rather than ctx. That starts at the tail, so the cause
        // passes through this handler's write and becomes an error response. It must happen before
        // responded is set below, or write would reject it.
        if (responded) {
            MirrorLogger.error("HttpServerHandler", "Already responded! Check what's going on.");
            ctx.close();
        } else {
            // 经由write将异常转为错误响应，写出后关闭channel
            ctx.pipeline().writeAndFlush(cause).addListener(ChannelFutureListener.CLOSE);
        }
        // The cause still propagates to later inbound handlers after the response is queued.
        ctx.fireExceptionCaught(cause);
        // Destroying the decoder frees any partly decoded upload data.
        if (postDecoder != null) {
            postDecoder.destroy();
            postDecoder = null;
        }
        responded = true;
    }

    /**
     * 处理来自服务端的消息
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws IOException {
        MirrorLogger.verbose(HTTP, "HttpServerHandler", "writing msg=" + msg);
        // Once a response is complete, any later write fails its promise and sends nothing.
        if (responded) {
            MirrorLogger.warn("HttpServerHandler", "already responded!");
            promise.setFailure(new Exception("already responded!"));
            return;
        }

        // Only a Throwable yields an error response here; null means the message is of another
        // kind.
        HttpResponse errorRes = createErrorResponse(ctx, msg);
        if (errorRes != null) {
            ctx.write(errorRes, promise);
            responded = true;
        } else if (msg instanceof InputStream) {
            // A stream is sent as application/octet-stream: first a head whose Content-Length
            // comes from getLength or available(), then the stream in pieces of getMaxChunkSize()
            // bytes. The head is written without the promise, so the promise completes with the
            // body.
            HttpMessage http = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            long length;
            InputStream inputStream = ((InputStream) msg);
            if (inputStream instanceof ContentUriInputStream)
                length = ((ContentUriInputStream) inputStream).getLength();
            else
                length = inputStream.available();
            HttpUtil.setContentLength(http, length);
            HttpUtil.setKeepAlive(http, keepAlive);
            // 指定ContentType
            http.headers().set(CONTENT_TYPE, "application/octet-stream");
            ctx.write(http);
            ctx.write(new HttpChunkedInput(new ChunkedStream(inputStream, CapabilityChecker.getMaxChunkSize()) {
                @Override
                public long length() {
                    return length;
                }
            }), promise);
            // responded is set as soon as the writes are queued, not when the bytes reach the
            // peer.
            responded = true;
        } else if (msg instanceof ByteBuffer) {
            // wrappedBuffer shares the ByteBuffer's content rather than copying it.
            ByteBuf byteBuf = Unpooled.wrappedBuffer((ByteBuffer) msg);
            HttpMessage http = createFullResponse(HttpResponseStatus.OK, byteBuf, keepAlive);
            // 指定ContentType
            http.headers().set(CONTENT_TYPE, "application/octet-stream");
            ctx.write(http, promise);
            responded = true;
        } else if (msg instanceof String) {
            // A string becomes a complete 200 text response encoded as UTF-8.
            HttpMessage http = createTextResponse(HttpResponseStatus.OK, ctx.alloc(), (String) msg, keepAlive);
            http.headers().set(CONTENT_TYPE, "text/plain; " + HttpHeaderValues.CHARSET.toString() + "=utf-8");
            ctx.write(http, promise);
            responded = true;
        } else if (msg instanceof HttpResponse) {
            HttpResponse res = (HttpResponse) msg;
            // For example, if the server side is keep-alive but the response carries Connection:
            // close, keepAlive turns false and the connection closes after the final write.
            boolean isResKeepAlive = HttpUtil.isKeepAlive(res);
            // 如果当前状态是虽然server keep-alive，但是响应设置了close
            if (!keepAlive && isResKeepAlive)
                HttpUtil.setKeepAlive(res, false);
            else if (keepAlive && !isResKeepAlive)
                keepAlive = false;
            // A full response without Content-Length gets one from its content size.
            if (res instanceof FullHttpResponse && !HttpUtil.isContentLengthSet(res))
                HttpUtil.setContentLength(res, ((FullHttpResponse) res).content().readableBytes());
            ctx.write(res, promise);
            // A FullHttpResponse is also LastHttpContent and completes the exchange. Any other
            // response sends only a head, and later HttpContent writes carry its body.
            if (msg instanceof LastHttpContent) {
                responded = true;
            } else {
                headerSent = true;
            }
        } else if (msg instanceof HttpContent) {
            // Content written without a prior header gets a default chunked 200 header first.
            if (!headerSent) {
                headerSent = true;
                HttpResponse header = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                // Chunked transfer is used because content written this way has no known total
                // length.
                HttpUtil.setTransferEncodingChunked(header, true);
                ctx.write(header);
            }
            ctx.write(msg, promise);
            // The last content completes the response and resets headerSent for the next request.
            if (msg instanceof LastHttpContent) {
                responded = true;
                headerSent = false;
            }
        } else {
            // Other objects, such as ByteBufs, pass through unchanged and leave the response state
            // as it was.
            ctx.write(msg, promise);
        }

        // When keep-alive is off, the connection closes once the write that ends the response completes.
        if (!keepAlive && responded) {
            promise.addListener(ChannelFutureListener.CLOSE);
        }
    }
}
