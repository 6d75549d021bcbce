/*
 * Serves HTTP requests from other known terminals and turns whatever the application writes back
 * into one response per request. channelRead records each request, resolves a resource delegate
 * for its path and opens a NettyConnection on it. It then passes body bytes downstream, decoding
 * multipart POST uploads into file bytes. write maps throwables, streams, byte buffers, strings
 * and HTTP objects onto responses, and exceptionCaught sends a failure back through the pipeline
 * and closes. The flags mResponded and mResponding, shared by these paths, allow one request at a
 * time: a new request before the previous answer closes the channel, and writes after the answer
 * fail. When keep-alive is off, the channel closes after the reply.
 */
package com.xiaomi.mirror.connection.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.Method;
import com.xiaomi.mirror.connection.NettyConnection;
import com.xiaomi.mirror.connection.http.exception.BadRequestException;
import com.xiaomi.mirror.connection.http.exception.ForbiddenException;
import com.xiaomi.mirror.connection.http.exception.LengthRequiredException;
import com.xiaomi.mirror.connection.http.exception.NotFoundException;
import com.xiaomi.mirror.remoteresolver.JSONFormatException;
import com.xiaomi.mirror.resource.ContentProviderInput;
import com.xiaomi.mirror.resource.ResourceManager;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;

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
import io.netty.handler.codec.http.HttpHeaderNames;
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
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

/**
 * Server side HTTP handler: {@link #channelRead} passes request bodies on as raw content,
 * {@link #write} turns replies into HTTP responses, and {@link #exceptionCaught}
 * answers with an error and closes the channel.
 */
public class HttpServerHandler extends ChannelDuplexHandler {

    public static final String TAG = "HttpServerHandler";

    /**
     * Multipart decoder, created only for POST requests and destroyed after the upload ends or an
     * error is handled. While it is null, multipart body chunks are released unread.
     */
    public HttpPostRequestDecoder mDecoder;

    /**
     * Head of the request whose body is being read. channelRead uses its method and content type
     * to route each chunk, and clears it after the last content.
     */
    public HttpRequest mLastRequest;

    /**
     * Keep-alive wish of the current request. Any error reply, or a written response that asks to
     * close, turns it off, and write reads it to decide whether to close the channel.
     */
    public boolean mKeepAlive = false;

    /**
     * mResponded starts true so nothing can be written before the first request, and channelRead
     * resets it for each new request. mResponding marks a response head sent without its last
     * content, so later content chunks need no new head.
     */
    public boolean mResponded = true;
    public boolean mResponding = false;


    public HttpServerHandler() {
    }


    private void handleFileUpload(ChannelHandlerContext ctx, FileUpload fileUpload) throws IOException {
        // Publishes the upload's length to the channel attribute before any of its bytes are
        // passed on.
        ctx.channel().attr(Mirror.ATTR_KEY_CONTENT_LENGTH)
                .set(fileUpload.length());
        if (fileUpload.isInMemory()) {
            // The duplicate has its own indices over the same bytes and carries an extra
            // reference, which belongs to the receiver to release.
            ctx.fireChannelRead(fileUpload.getByteBuf().retainedDuplicate());
        } else {
            // has to introduce nio here
            FileChannel in = FileChannel.open(fileUpload.getFile().toPath(), StandardOpenOption.READ);
            // One buffer of the configured chunk size is refilled for every read. Each fill is
            // retained before firing so the receiver's release leaves it alive. Because it is
            // cleared and overwritten as soon as fireChannelRead returns, receivers must consume
            // its bytes before returning.
            ByteBuf buffer = ctx.alloc().ioBuffer(GlobalConfig.getHttpMaxChunkSize());
            while (true) {
                int rt = in.read(buffer.nioBuffer(buffer.writerIndex(), buffer.writableBytes()));
                // A negative count marks end of file. A zero count just loops again.
                if (rt < 0) {
                    break;
                }
                buffer.writerIndex(buffer.writerIndex() + rt);
                buffer.retain();
                ctx.fireChannelRead(buffer);
                buffer.clear();
            }
            // Drops the handler's own reference once the whole file has been passed on.
            buffer.release();
            in.close();
        }

        // Removes the upload's data, including any disk file backing it, once its bytes have been
        // handed on.
        fileUpload.delete();
    }

    /*
     * Raise connection exception instead of NullPointerException
     */
    private void handleRequest(ChannelHandlerContext ctx, HttpRequest request) throws FileNotFoundException {
        // Stored before any check so the body chunks that follow are routed by this head.
        // Keep-alive follows the request's Connection header and HTTP version.
        mLastRequest = request;
        mKeepAlive = HttpUtil.isKeepAlive(request);
        TerminalImpl myTerminal = ConnectionManagerImpl.get().myTerminal();
        // The caller is identified by its remote IP address. An address that resolves to no known
        // terminal gets the channel closed without a response.
        TerminalImpl visitor = ConnectionManagerImpl.get()
                .resolveTerminal(((InetSocketAddress) ctx.channel()
                        .remoteAddress()).getAddress());
        if (visitor == null) {
            Logs.e(TAG, "unknown visitor! ctx=" + ctx);
            ctx.close();
            return;
        }

        final Uri uri = Uri.parse(request.uri())
                .buildUpon()
                .scheme(GlobalConfig.isSSLEnabled()?"https":"http")
                .encodedAuthority("localhost")
                .build();

        com.xiaomi.mirror.resource.ResourceManager.Delegate delegate
                = ResourceManagerImpl.get().resolveDelegate(uri);
        if (delegate == null) {
            Logs.e(TAG, "not found: " + uri);
            // The exception leaves channelRead, reaches exceptionCaught, and is answered there as
            // a 404.
            throw new NotFoundException();
        }
        // Any other method, such as HEAD or OPTIONS, leaves this null and is handed to the
        // connection as null.
        Method method = null;
        if (HttpMethod.GET.equals(request.method())) {
            method = Method.GET;
        } else if (HttpMethod.POST.equals(request.method())) {
            method = Method.POST;
            // Only POST gets a decoder, and channelRead uses it only when the Content-Type is also
            // multipart/form-data.
            mDecoder = new HttpPostRequestDecoder(request);
        } else if (HttpMethod.PUT.equals(request.method())) {
            method = Method.PUT;
        } else if (HttpMethod.DELETE.equals(request.method())) {
            method = Method.DELETE;
        } else if (HttpMethod.PATCH.equals(request.method())) {
            method = Method.PATCH;
        }

        // The connection ties together the visitor, this terminal, the rebuilt uri, the request
        // headers and the channel. delegate.onOpen then receives it with the uri.
        NettyConnection conn = new NettyConnection(
                visitor, myTerminal, uri.toString(), 1, method,
                new NettyHeaders(request.headers()), ctx.channel());
        delegate.onOpen(uri.toString(), conn);
    }

    /**
     * Builds an error response when the written object is a Throwable, otherwise returns null.
     */
    private HttpResponse handleThrowable(ChannelHandlerContext ctx, Object object) {
        if (!(object instanceof Throwable)) {
            return null;
        }

        Throwable throwable = (Throwable) object;
        String body;
        Throwable throwableRespond;
        // Any error reply ends keep-alive, so write closes the channel once the reply is sent.
        mKeepAlive = false;
        HttpResponse response;
        CharSequence contentType;
        // A JSONFormatException sends its own text as a JSON body, while the status is picked from
        // the exception it wraps.
        if (throwable instanceof JSONFormatException) {
            body = throwable.toString();
            throwableRespond = ((JSONFormatException) throwable).getOrigin();
            contentType = HttpHeaderValues.APPLICATION_JSON.toString();
        } else {
            // With HTTP debugging on, the body is the full stack trace. Otherwise it is just the
            // exception's class and message.
            body = DebugConfig.get(DebugConfig.Type.HTTP) ?
                Log.getStackTraceString(throwable) : throwable.toString();
            throwableRespond = throwable;
            contentType = HttpHeaderValues.TEXT_PLAIN.toString();
        }
        // Checks run top to bottom using instanceof, so a subclass lands with its parent. For
        // example, a FileNotFoundException is an IOException and gets 404, and anything unmatched
        // gets 500.
        if (throwableRespond instanceof BadRequestException ||
                throwableRespond instanceof IllegalArgumentException ||
                throwableRespond instanceof UnsupportedOperationException) {
            response = response(HttpResponseStatus.BAD_REQUEST,
                    ctx.alloc(),
                    body,
                    false);
        } else if (throwableRespond instanceof ForbiddenException || throwableRespond instanceof IllegalStateException) {
            response = response(HttpResponseStatus.FORBIDDEN,
                    ctx.alloc(),
                    body,
                    false
            );
        } else if (throwableRespond instanceof NotFoundException  || throwableRespond instanceof IOException) {
            response = response(HttpResponseStatus.NOT_FOUND,
                    ctx.alloc(),
                    body,
                    false);
        } else if (throwableRespond instanceof LengthRequiredException) {
            response = response(HttpResponseStatus.LENGTH_REQUIRED,
                    ctx.alloc(),
                    body,
                    false);
        } else {
            response = response(HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    ctx.alloc(),
                    body,
                    false
            );
        }
        // Content-Type carries an explicit charset=utf-8 parameter, matching the UTF-8 encoding
        // applied by response().
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType
                + "; charset=" + StandardCharsets.UTF_8.name().toLowerCase());
        return response;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Refuses connections from addresses that resolve to no known terminal or to this device's
        // own terminal. Only accepted channels are reported active downstream.
        TerminalImpl visitor = ConnectionManagerImpl.get()
                .resolveTerminal(((InetSocketAddress) ctx.channel()
                        .remoteAddress()).getAddress());
        if (visitor == null) {
            Logs.e(TAG, "unknown visitor! ctx=" + ctx);
            ctx.close();
            return;
        } else if (ConnectionManagerImpl.get().myTerminal().equals(visitor)) {
            Logs.e(TAG, "self-connect denied");
            ctx.close();
            return;
        }
        ctx.fireChannelActive();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
            throws IOException {
        Logs.v(DebugConfig.Type.HTTP, TAG, "writing msg=" + msg);
        // Once a reply is complete, every further write fails its promise and writes nothing, so a
        // delegate that writes late or twice sees the failure through its future.
        if (mResponded) {
            Logs.w(TAG, "already responded!");
            promise.setFailure(new Exception("already responded!"));
            return;
        }

        // Throwables become error replies first, and every other object is handled by type below.
        HttpResponse exceptionResponse = handleThrowable(ctx, msg);
        if (exceptionResponse != null) {
            ctx.write(exceptionResponse, promise);
            mResponded = true;
        } else {
            if (msg instanceof InputStream) {
                HttpMessage response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                final InputStream inputStream = ((InputStream) msg);
                final long len; // Constant to close over
                // The declared Content-Length is fixed before streaming. A ContentProviderInput
                // gives its full size, any other stream gives what available() reports now, and
                // the chunked body is sent under that length.
                if (inputStream instanceof ContentProviderInput) {
                    len = ((ContentProviderInput) inputStream).size();
                } else {
                    len = inputStream.available();
                }
                HttpUtil.setContentLength(response, len);
                HttpUtil.setKeepAlive(response, mKeepAlive);
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM);
                // The head is written without the promise. The caller's promise completes when the
                // chunked body, including its last content, has been written.
                ctx.write(response);
                ctx.write(new HttpChunkedInput(new ChunkedStream(inputStream,
                        GlobalConfig.getHttpMaxChunkSize()) {
                    @Override
                    public long length() {
                        return len;
                    }
                }), promise);
                mResponded = true;
            } else if (msg instanceof ByteBuffer) {
                // Wrapping shares the ByteBuffer's remaining bytes without copying, so the caller
                // must not change them until the write completes.
                final ByteBuf content = Unpooled.wrappedBuffer(((ByteBuffer) msg));
                HttpMessage response = response(HttpResponseStatus.OK, content, mKeepAlive);
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM);
                ctx.write(response, promise);
                mResponded = true;
            } else if (msg instanceof String) {
                final HttpMessage response = response(HttpResponseStatus.OK, ctx.alloc(), ((String) msg),
                        mKeepAlive);
                response.headers().set(HttpHeaderNames.CONTENT_TYPE,
                        HttpHeaderValues.TEXT_PLAIN.toString() + "; charset=" + StandardCharsets.UTF_8.name().toLowerCase());
                ctx.write(response, promise);
                mResponded = true;
            } else if (msg instanceof HttpResponse) {
                HttpResponse httpResponse = ((HttpResponse) msg);
                // Keep-alive is reconciled in one direction only. A response that keeps alive is
                // forced to close when the request did not ask for keep-alive, and a response that
                // closes turns keep-alive off here. For example, mKeepAlive false with a
                // keep-alive response rewrites its Connection header to close.
                boolean keepAlive = HttpUtil.isKeepAlive(httpResponse);
                if (!mKeepAlive && keepAlive) {
                    HttpUtil.setKeepAlive(httpResponse, false);
                } else if (mKeepAlive && !keepAlive) {
                    mKeepAlive = false;
                }
                if (httpResponse instanceof FullHttpResponse) {
                    // A full response missing Content-Length gets the readable size of its
                    // content.
                    if (!HttpUtil.isContentLengthSet(httpResponse)) {
                        HttpUtil.setContentLength(httpResponse,
                                ((FullHttpResponse) httpResponse).content().readableBytes());
                    }
                }
                ctx.write(httpResponse, promise);
                // A FullHttpResponse is also a LastHttpContent and completes the reply at once. A
                // bare head leaves the reply open until content ending in a LastHttpContent
                // follows.
                if (msg instanceof LastHttpContent) {
                    mResponded = true;
                } else {
                    mResponding = true;
                }
            } else if (msg instanceof HttpContent) {
                // Content written without a head first gets a default chunked 200 head.
                if (!mResponding) {
                    mResponding = true;
                    DefaultHttpResponse head = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                    HttpUtil.setTransferEncodingChunked(head, true);
                    ctx.write(head);
                }
                // The last content completes the reply and ends the streaming state, so later
                // writes fail at the check above.
                ctx.write(msg, promise);
                if (msg instanceof LastHttpContent) {
                    mResponded = true;
                    mResponding = false;
                }
            } else {
                // Other objects pass through without touching the reply state.
                ctx.write(msg, promise);
            }
        }
        // With keep-alive off, the channel closes once the write that ends the reply completes.
        if (!mKeepAlive && (mResponded || !mResponding)) {
            // Objects passed through outside a streamed reply also get the close listener when
            // keep-alive is off.
            promise.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws IOException {
        Logs.v(DebugConfig.Type.HTTP, TAG, "reading msg=" + msg);
        if (msg instanceof HttpObject) {
            if (msg instanceof HttpRequest) {
                // Pipelining is not supported: a second request that arrives before the first is
                // answered closes the channel.
                if (!mResponded) {
                    Logs.e(TAG, "New request before responded! Close.");
                    ctx.close();
                    return;
                }
                mResponded = false;
                mResponding = false;
                // The state is reset before handleRequest, so any exception it throws is answered
                // as an error through exceptionCaught.
                handleRequest(ctx, (HttpRequest) msg);
            }

            if (msg instanceof HttpContent) {
                // Only a POST whose Content-Type is multipart/form-data goes through the decoder.
                // Every other body chunk's buffer is handed downstream, which then owns it and
                // must release it.
                if (!mLastRequest.method().equals(HttpMethod.POST) ||
                        !TextUtils.equals(HttpHeaderValues.MULTIPART_FORM_DATA.toString(),
                                HttpUtil.getMimeType(mLastRequest))) {
                    ctx.fireChannelRead(((HttpContent) msg).content());
                } else {
                    // The decoder is gone after end of data or an error, so any remaining chunks
                    // are released and dropped.
                    if (mDecoder == null) {
                        ((HttpContent) msg).release();
                        return;
                    }
                    // The finally block releases the chunk on every path, since a multipart body
                    // is consumed here and never passed downstream.
                    try {
                        HttpContent chunk = (HttpContent) msg;
                        // Each chunk is offered, then every completed part is taken. Only file
                        // uploads are handled, and other parts such as form fields are skipped.
                        mDecoder.offer(chunk);
                        while (mDecoder.hasNext()) {
                            InterfaceHttpData data = mDecoder.next();
                            if (data != null) {
                                switch (data.getHttpDataType()) {
                                    case FileUpload:
                                        handleFileUpload(ctx, (FileUpload) data);
                                       break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The decoder throws this when it has no more data to give. With no
                        // partial part pending, the upload is complete and is answered at once
                        // with an empty 200. Otherwise the body ended mid-part and becomes a 400.
                        if (e instanceof HttpPostRequestDecoder.EndOfDataDecoderException) {
                            if (mDecoder == null
                                    || mDecoder.currentPartialHttpData() == null) {
                                ChannelFuture channelFuture = ctx.writeAndFlush(response(HttpResponseStatus.OK, mKeepAlive));
                                mResponded = true;
                                if (!mKeepAlive) {
                                    channelFuture.addListener(ChannelFutureListener.CLOSE);
                                }
                                if (mDecoder != null) {
                                    mDecoder.destroy();
                                    mDecoder = null;
                                }
                            } else {
                                throw new BadRequestException(e);
                            }
                        } else if (e instanceof HttpPostRequestDecoder.ErrorDataDecoderException) {
                            // Malformed multipart data is answered as a 400, and any other
                            // exception propagates unchanged to exceptionCaught.
                            throw new BadRequestException(e);
                        } else {
                            throw e;
                        }
                    } finally {
                        ((HttpContent) msg).release();
                    }
                }

                if (msg instanceof LastHttpContent) {
                    // Read-complete reaches downstream once per request here, since
                    // channelReadComplete below swallows the channel's own events.
                    ctx.fireChannelReadComplete();
                    // A delegate that replies only after the last chunk is too late: the empty 200
                    // below completes the reply first, so its later write fails.
                    if (!mResponded) {
                        // Nothing was written in reply; answer with an empty 200
                        ChannelFuture channelFuture = ctx.writeAndFlush(response(HttpResponseStatus.OK, mKeepAlive));
                        mResponded = true;
                        if (!mKeepAlive) {
                            channelFuture.addListener(ChannelFutureListener.CLOSE);
                        }
                    }
                    // Clearing the head marks that no request body is in progress.
                    mLastRequest = null;
                }
            }
        } else { // Body part
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Logs.e(TAG, "exceptionCaught", cause);
        if (mResponded) {
            Logs.e(TAG, "Already responded! Check what's going on.");
            ctx.close();
        } else {
            // Writing through the pipeline starts at its tail, so the cause passes this handler's
            // write, where handleThrowable turns it into an error response. The channel closes
            // once that response is sent.
            ChannelFuture channelFuture = ctx.pipeline().writeAndFlush(cause);
            channelFuture.addListener(ChannelFutureListener.CLOSE);
        }
        // Downstream handlers still see the exception after the reply is queued.
        ctx.fireExceptionCaught(cause);
        if (mDecoder != null) {
            mDecoder.destroy();
            mDecoder = null;
        }
        // Marking the reply done makes any later write from the delegate fail instead of producing
        // a second response.
        mResponded = true;
    }

    /**
     * Encodes the text as UTF-8 into a buffer from the given allocator and wraps it in a full
     * response.
     */
    public static HttpResponse response(HttpResponseStatus status,
            ByteBufAllocator alloc, String content, boolean keepAlive) {
        return response(status, ByteBufUtil.encodeString(alloc,
                CharBuffer.wrap(content), StandardCharsets.UTF_8), keepAlive);
    }

    /**
     * Full response with an empty body and Content-Length 0.
     */
    public static HttpResponse response(HttpResponseStatus status, boolean keepAlive) {
        HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        HttpUtil.setContentLength(response, 0);
        HttpUtil.setKeepAlive(response, keepAlive);
        return response;
    }

    /**
     * Content-Length is taken from the buffer's readable bytes at build time, so the buffer must
     * not be read or written before it is sent.
     */
    public static HttpResponse response(HttpResponseStatus status, ByteBuf content, boolean keepAlive) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                content);
        HttpUtil.setContentLength(response, response.content().readableBytes());
        HttpUtil.setKeepAlive(response, keepAlive);
        return response;
    }
}
