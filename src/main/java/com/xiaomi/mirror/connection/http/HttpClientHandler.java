/*
 * Translates between this program's request objects and Netty HTTP messages on the client side of
 * a connection. On the way out, a MirrorRequest becomes an HTTP/1.1 request head, an InputStream
 * becomes a chunked body, and any other object passes through unchanged. On the way in, each
 * response head is stored in mCurrentResponse. A 2xx head publishes its length and headers, and
 * its body buffers flow downstream as they arrive. A body under any other status is buffered in
 * full and raised downstream as an exception chosen by the status code. A head must arrive before
 * its content, since every content chunk is judged by the stored head.
 */
package com.xiaomi.mirror.connection.http;

import android.net.Uri;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.http.exception.BadRequestException;
import com.xiaomi.mirror.connection.http.exception.ForbiddenException;
import com.xiaomi.mirror.connection.http.exception.InternalServerErrorException;
import com.xiaomi.mirror.connection.http.exception.LengthRequiredException;
import com.xiaomi.mirror.connection.http.exception.NotFoundException;
import com.xiaomi.mirror.connection.http.exception.NotImplementedException;
import com.xiaomi.mirror.connection.http.exception.UnsupportedMediaTypeException;
import com.xiaomi.mirror.resource.ContentProviderInput;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;

import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpMessage;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.stream.ChunkedStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side HTTP handler: turns outgoing requests and streams into HTTP
 * objects, and passes incoming response bodies on as raw content or as
 * exceptions for error statuses.
 */
public class HttpClientHandler extends ChannelDuplexHandler {

    public static final String TAG = "HttpClientHandler";

    /**
     * Head of the response whose body is arriving. handleResponse sets it and the last content
     * clears it, so isOk and handleContent judge each chunk by the status of the head that came
     * before it.
     */
    public HttpResponse mCurrentResponse;

    /**
     * Collects the body chunks of a non-2xx response until the last one arrives. It is allocated
     * lazily from the channel's allocator, then released and cleared once the error has been
     * raised.
     */
    public CompositeByteBuf mFailureContent;

    public HttpClientHandler() {
    }

    /*
     * Maps an error status to a matching exception.
     */
    private Exception getException(HttpResponseStatus status, String content) {
        // Only the listed codes get a dedicated exception. Any other status, for example 401 or
        // 503, falls through to a plain IOException carrying the same text.
        switch (status.code()) {
        case 400:
            return new BadRequestException(content);
        case 403:
            return new ForbiddenException(content);
        case 404:
            return new NotFoundException(content);
        case 411:
            return new LengthRequiredException(content);
        case 415:
            return new UnsupportedMediaTypeException(content);
        case 500:
            return new InternalServerErrorException(content);
        case 501:
            return new NotImplementedException(content);
        };
        return new IOException(content);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        ctx.fireChannelInactive();
    }

    /*
     * Does not close even not success responded, if no error occurs
     */
    private void handleContent(ChannelHandlerContext ctx, HttpContent msg) {
        // Success bodies are not buffered. Each chunk's buffer goes downstream as it is, so the
        // next handler takes over its reference and must release it.
        if (isOk()) { // 200 ~ 300
            ctx.fireChannelRead(msg.content());
            if (msg instanceof LastHttpContent) {
                // A read-complete event reaches downstream only here, once per response, because
                // channelReadComplete below swallows the channel's own events.
                ctx.fireChannelReadComplete();
                mCurrentResponse = null;
            }
        } else {
            if (null == mFailureContent) {
                mFailureContent = ctx.alloc().compositeBuffer();
            }
            // Passing true advances the composite's writer index so the added bytes become
            // readable. The composite now holds the chunk's buffer and releases it along with
            // itself.
            mFailureContent.addComponent(true, msg.content());
            if (msg instanceof LastHttpContent) { // Release on last chunk
                Charset charset;
                CharSequence mimeType = HttpUtil.getMimeType(mCurrentResponse);
                // The charset comes from the Content-Type parameter of the stored head and
                // defaults to UTF-8 when none is given.
                charset = HttpUtil.getCharset(mCurrentResponse, StandardCharsets.UTF_8);
                String content = null;
                // Only JSON and plain-text error bodies are decoded. For any other or missing
                // type, the exception carries null as its text.
                if (mimeType != null && "application/json".contentEquals(mimeType)) {
                    content = mFailureContent.toString(charset);
                    try {
                        // The JSON is re-indented by two spaces, and the escaped newline, tab and
                        // slash sequences are turned back into the characters themselves so the
                        // message reads as sent. If parsing fails, the undecoded text is kept.
                        content = new JSONObject(content).toString(2)
                                .replaceAll("\\\\n", "\n")
                                .replaceAll("\\\\t", "\t")
                                .replaceAll("\\\\/", "/");
                    } catch (JSONException e) {
                        Logs.e(TAG, "handleContent json replace:" + e.getMessage());
                    }
                } else if (mimeType != null && "text/plain".contentEquals(mimeType)) {
                    content = mFailureContent.toString(charset);
                }
                try {
                    // For example, a 404 with the text/plain body "missing" reaches the next
                    // handlers' exceptionCaught as a NotFoundException with that message.
                    ctx.fireExceptionCaught(getException(mCurrentResponse.status(), content));
                } catch (Exception e) {
                    Logs.w(TAG, "handleContent,getException:" + e.getMessage());
                }
                if (mFailureContent != null) {
                    mFailureContent.release();
                    mFailureContent = null;
                }
                mCurrentResponse = null;
            }
        }
    }

    private void handleResponse(ChannelHandlerContext ctx, HttpResponse msg) {
        mCurrentResponse = msg;
        if (isOk()) {
            // Only a 2xx head publishes its Content-Length to the channel attribute and fires its
            // headers as a user event. An error head is only remembered for handleContent.
            ctx.channel().attr(Mirror.ATTR_KEY_CONTENT_LENGTH)
                    .set(HttpUtil.getContentLength(msg));
            ctx.fireUserEventTriggered(msg.headers());
        }
    }

    private boolean isOk() {
        if (null == mCurrentResponse) {
            return false;
        }
        int code = mCurrentResponse.status().code();
        // The accepted range is 200 to 299 inclusive. When no head is stored, every chunk is
        // treated as a failure.
        return code >= 200 && code < 300;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Logs.v(DebugConfig.Type.HTTP, TAG, "reading msg=" + msg);
        if (msg instanceof HttpObject) {
            // A full response is both a head and content, so both branches run for one message.
            // The head branch runs first, which sets mCurrentResponse before the body is judged.
            if (msg instanceof HttpResponse) {
                handleResponse(ctx, (HttpResponse) msg);
            }

            if (msg instanceof HttpContent) {
                handleContent(ctx, (HttpContent) msg);
            }
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
            throws IOException {
        Logs.v(DebugConfig.Type.HTTP, TAG, "writing msg=" + msg);
        if (msg instanceof MirrorRequest) {
            MirrorRequest request = (MirrorRequest) msg;
            final HttpMethod method;
            // Any method outside these five fails the write by throwing IOException before
            // anything is written.
            switch (request.getMethod()) {
                case GET:
                    method = HttpMethod.GET;
                    break;
                case POST:
                    method = HttpMethod.POST;
                    break;
                case PUT:
                    method = HttpMethod.PUT;
                    break;
                case DELETE:
                    method = HttpMethod.DELETE;
                    break;
                case PATCH:
                    method = HttpMethod.PATCH;
                    break;
                default:
                    throw new IOException("bad method: " + request.getMethod());
            }
            Uri uri = request.getUri();
            /*
             * the uri path, not the raw uri string
             */
            String path = uri.getPath()
                        + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());

            DefaultHttpMessage req = new DefaultHttpRequest(
                    HttpVersion.HTTP_1_1, method,
                    path);
            // Host is taken from the uri first. setAll then replaces any header that the caller
            // also supplies, Host included.
            req.headers().set(HttpHeaderNames.HOST, uri.getHost());
            if (request.getHeaders() != null) {
                req.headers().setAll(request.getHeaders());
            }
            // With a caller-set Content-Length, only the head is written and the body is expected
            // as a later InputStream write. Otherwise the request is sent with length 0 and an
            // empty last content, and the promise completes only once that end marker is written.
            if (HttpUtil.isContentLengthSet(req)) {
                ctx.write(req, promise);
            } else { // Set message content empty
                HttpUtil.setContentLength(req, 0);
                ctx.write(req);
                ctx.write(LastHttpContent.EMPTY_LAST_CONTENT, promise);
            }
        } else if (msg instanceof InputStream) { // file body
            InputStream inputStream = ((InputStream) msg);
            // The length is fixed here. A ContentProviderInput reports its full size, while any
            // other stream reports what available() returns at this moment. The overridden
            // length() hands this value to HttpChunkedInput in place of ChunkedStream's own
            // answer.
            final long len; // Constant to close over
            if (inputStream instanceof ContentProviderInput) {
                len = ((ContentProviderInput) inputStream).size();
            } else {
                len = inputStream.available();
            }
            // HttpChunkedInput turns the stream into HttpContent chunks of at most the configured
            // size, followed by a last content, and Netty writes it out through a
            // ChunkedWriteHandler.
            ctx.write(new HttpChunkedInput(new ChunkedStream(inputStream,
                    GlobalConfig.getHttpMaxChunkSize()) {
                @Override
                public long length() {
                    return len;
                }
            }), promise);
        } else {
            ctx.write(msg, promise);
        }
    }

    /**
     * Left empty so the channel's own read-complete events stop here. Downstream sees one only
     * after the last chunk of a success body.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    }
}
