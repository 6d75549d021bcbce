/*
 * Translates between application objects and Netty HTTP client messages on one channel. Outbound,
 * an OutgoingRequest becomes an HTTP/1.1 request head and an InputStream becomes a chunked body,
 * while other objects pass through unchanged. Inbound, handleResponse records each response head.
 * handleContent then either forwards 2xx body buffers as bare ByteBufs, or buffers a non-2xx body
 * and fires an exception built from it by createException. The response and contentBuffer fields
 * carry state from a head to its body and are cleared after the last content, so a head must
 * arrive before its content.
 */
package app.http;

import android.net.Uri;

import app.exception.BadPositionException;
import app.exception.ChainedException;
import app.exception.ConfigException;
import app.exception.ErrorMessageException;
import app.exception.NotSupportedException;
import com.xiaomi.mirror.connection.http.exception.UnsupportedMediaTypeException;
import app.exception.WrapRuntimeException;
import app.remote.ContentUriInputStream;
import settings.CapabilityChecker;
import settings.LogTags.LogCategory;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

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

public class HttpClientHandler extends ChannelDuplexHandler {

    /**
     * Status and headers of the response being read. handleResponse sets it and handleContent
     * clears it after the LastHttpContent, so isSuccessful reflects only the response in progress.
     */
    public HttpResponse response;
    /**
     * Gathers the body chunks of a non-2xx response until the last one arrives, and is null again
     * between error responses.
     */
    public CompositeByteBuf contentBuffer;

    /**
     * Maps an error status to an exception whose message is the body text. Each case throws, and
     * the catch hands back what was thrown, so the caller receives the exception as a return
     * value. Codes 400, 403, 404 and 411 match those the server handler's createErrorResponse
     * emits for the same exception types. Any unlisted code, for example 502, yields a plain
     * IOException.
     */
    public final Exception createException(HttpResponseStatus status, String errorMessage) {
        try {
            switch (status.code()) {
                case 400:
                    throw new WrapRuntimeException(errorMessage);

                case 411:
                    throw new NotSupportedException(errorMessage);

                case 500:
                    throw new ConfigException(errorMessage);

                case 501:
                    throw new ErrorMessageException(errorMessage);

                case 415:
                    throw new UnsupportedMediaTypeException(errorMessage);

                case 403:
                    throw new BadPositionException(errorMessage);

                case 404:
                    throw new ChainedException(errorMessage);
            }
        } catch (Exception e) {
            return e;
        }
        return new IOException(errorMessage);
    }

    /**
     * For 2xx responses each body ByteBuf goes straight to the next inbound handler, which then
     * owns it. For other statuses the chunks are collected and turned into one exception once the
     * body ends.
     */
    public final void handleContent(ChannelHandlerContext ctx, HttpContent msg) {
        if (isSuccessful()) {
            ctx.fireChannelRead(msg.content());
            if (msg instanceof LastHttpContent) {
                // Read-complete is signalled only here, once per response body, because
                // channelReadComplete below swallows the transport's own event.
                ctx.fireChannelReadComplete();
                // Clearing the response makes isSuccessful false until the next HttpResponse
                // arrives.
                response = null;
            }
        } else {
            if (contentBuffer == null) {
                contentBuffer = ctx.alloc().compositeBuffer();
            }
            // The true flag advances the composite's writer index, so the toString calls below see
            // the added bytes.
            contentBuffer.addComponent(true, msg.content());
            if (msg instanceof LastHttpContent) {
                CharSequence mediaType = HttpUtil.getMimeType(response);
                // UTF-8 is used when the Content-Type has no charset parameter.
                Charset charset = HttpUtil.getCharset(response, StandardCharsets.UTF_8);
                String formattedJson = null;
                // A JSON body is re-indented by two spaces, and its escaped backslash-n,
                // backslash-t and backslash-slash sequences become real newlines, tabs and
                // slashes. If parsing fails, the raw text is kept as the message.
                if (mediaType != null && "application/json".contentEquals(mediaType)) {
                    String content = contentBuffer.toString(charset);
                    formattedJson = content;
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        formattedJson = jsonObject
                                .toString(2)
                                .replaceAll("\\\\n", "\n")
                                .replaceAll("\\\\t", "\t")
                                .replaceAll("\\\\/", "/");
                    } catch (JSONException e) {
                        MirrorLogger.error("HttpClientHandler", "handleContent json replace:" + e.getMessage());
                    }
                } else if (mediaType != null && "text/plain".contentEquals(mediaType)) {
                    formattedJson = contentBuffer.toString(charset);
                }
                try {
                    // The mapped exception travels inbound to later handlers through
                    // exceptionCaught instead of being thrown from this read.
                    ctx.fireExceptionCaught(createException(response.status(), formattedJson));
                }catch (Exception e){
                    MirrorLogger.warn("HttpClientHandler", "handleContent,getException:"+e.getMessage());
                }
                // Releasing the composite also releases the component buffers added to it, and
                // nulling it makes the next error response start a fresh one.
                if (contentBuffer != null) {
                    contentBuffer.release();
                    contentBuffer = null;
                }
                response = null;
            }
        }
    }

    /**
     * Records the head for isSuccessful and handleContent. On 2xx, the Content-Length value goes
     * into the channel's Mirror.attributeKey attribute and the headers are passed on as a user
     * event, so later handlers learn the size and headers before any body bytes.
     */
    public final void handleResponse(ChannelHandlerContext ctx, HttpResponse msg) {
        this.response = msg;
        if (isSuccessful()) {
            ctx.channel().attr(Mirror.attributeKey).set(HttpUtil.getContentLength(msg));
            ctx.fireUserEventTriggered(msg.headers());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        ctx.fireChannelInactive();
    }

    /**
     * A FullHttpResponse is both an HttpResponse and an HttpContent, so both branches run with the
     * head first, which lets handleContent see the new status. Non-HTTP objects pass through
     * untouched.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        MirrorLogger.verbose(LogCategory.HTTP, "HttpClientHandler", "reading msg=" + msg);
        if (msg instanceof HttpObject) {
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

    /**
     * Left empty so the transport's read-complete events stop here; handleContent fires one for
     * each finished response instead.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    }

    /**
     * True only for a recorded response with a status from 200 to 299. With no current response it
     * is false, which sends content down the error path.
     */
    public final boolean isSuccessful() {
        if (response == null)
            return false;
        int code = response.status().code();
        return code >= 200 && code < 300;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws IOException {
        MirrorLogger.verbose(LogCategory.HTTP, "HttpClientHandler", "writing msg=" + msg);
        if (msg instanceof OutgoingRequest) {
            HttpMethod method;
            OutgoingRequest msgReq = (OutgoingRequest) msg;
            // The method is mapped one to one; any other value fails the write with IOException
            // before anything is sent.
            switch (msgReq.getMethod()) {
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
                    throw new IOException("bad method: " + msgReq.getMethod());
            }
            Uri uri = msgReq.getUri();
            String query = uri.getEncodedQuery();
            String url = query == null ? uri.getPath() : uri.getPath() + "?" + query;
            DefaultHttpMessage request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, url);
            // Host comes from the URI. Caller headers set next replace any header with the same
            // name, Host included.
            request.headers().set(HttpHeaderNames.HOST, uri.getHost());
            if (msgReq.getHeaders() != null) {
                request.headers().setAll(msgReq.getHeaders());
            }
            // When Content-Length is present, only the head is written and the promise completes
            // with it, so the body must follow as a later write, for example an InputStream.
            // Otherwise Content-Length 0 and an empty last content end the request, and the
            // promise is tied to that final write.
            if (HttpUtil.isContentLengthSet(request)) {
                ctx.write(request, promise);
            } else {
                HttpUtil.setContentLength(request, 0);
                ctx.write(request);
                ctx.write(LastHttpContent.EMPTY_LAST_CONTENT, promise);
            }
        } else if (msg instanceof InputStream) {
            InputStream input = (InputStream) msg;
            long length;
            // The reported length comes from ContentUriInputStream.getLength when possible and
            // from available() otherwise. The stream is sent in pieces of at most
            // getMaxChunkSize() bytes, and HttpChunkedInput closes it with a last-content marker.
            if (input instanceof ContentUriInputStream) {
                length = ((ContentUriInputStream) input).getLength();
            } else {
                length = input.available();
            }
            ctx.write(new HttpChunkedInput(new ChunkedStream(input, CapabilityChecker.getMaxChunkSize()) {
                @Override
                public long length() {
                    return length;
                }
            }), promise);
        } else {
            // Anything else, such as ByteBufs or HttpContent, is written unchanged with the
            // caller's promise.
            ctx.write(msg, promise);
        }
    }
}
