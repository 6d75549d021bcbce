/*
 * Decodes one HTTP body into a JSONObject, or into a JsonWithBuffer when raw bytes follow the JSON
 * text. The body itself carries no lengths: an HttpHeaders user event must reach
 * userEventTriggered first to set contentLength, jsonLength and charset. decode then waits until
 * exactly contentLength bytes are readable. Errors raise WrapRuntimeException or
 * NotSupportedException on a server channel and IOException otherwise. After a read burst that
 * produced a message, the decoder removes itself from the pipeline.
 */
package rpc;

import android.text.TextUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ServerChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

import app.exception.NotSupportedException;
import app.exception.WrapRuntimeException;

public class JsonDecoder extends ByteToMessageDecoder {

    /**
     * Total body size from the content-length header; nothing is decoded until this many bytes are
     * readable.
     */
    public int contentLength;
    /**
     * Bytes of JSON text at the start of the body; equal to contentLength for plain JSON,
     * otherwise the rest of the body is the binary part.
     */
    public int jsonLength;
    public Charset charset;

    /**
     * Set when the handler is added and used only to choose which exception type the error paths
     * throw.
     */
    public boolean serverSide;

    private boolean decoded;

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Returns and waits for more data until the whole body has arrived; if no headers were
        // seen, contentLength is 0 and this check passes at once.
        if (!in.isReadable(contentLength)) {
            return;
        }
        int readableBytes = in.readableBytes();
        // More bytes than announced means the buffer holds data beyond this body, which is
        // rejected rather than left for a later decode.
        if (readableBytes != contentLength) {
            if (serverSide) {
                throw new WrapRuntimeException("content-length does not match");
            } else {
                throw new IOException("response content-length does not match");
            }
        }
        // Reads only the JSON prefix in the Content-Type charset; for example, contentLength 120
        // with jsonLength 100 decodes 100 bytes here and leaves 20.
        JSONObject json = new JSONObject(in.readCharSequence(jsonLength, charset).toString());
        int bufLength = readableBytes - jsonLength;
        // Those 20 remaining bytes become a slice, and JsonWithBuffer retains it so it stays valid
        // after the decoder's own buffer is released.
        if (bufLength > 0) {
            out.add(new JsonWithBuffer(json, in.readSlice(bufLength)));
        } else {
            out.add(json);
        }
        // Lets channelReadComplete know that a message was produced and the decoder can leave the
        // pipeline.
        decoded = true;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        serverSide = ctx.channel() instanceof ServerChannel;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only an HttpHeaders event configures the decoder; every event, handled or not, is still
        // passed on at the end.
        if (evt instanceof HttpHeaders) {
            HttpHeaders headers = (HttpHeaders) evt;
            CharSequence contentType = headers.get(HttpHeaderNames.CONTENT_TYPE);
            if (contentType != null) {
                // Falls back to UTF-8 when Content-Type has no charset parameter, then cuts the
                // value down to its bare mime type for the comparisons below.
                charset = HttpUtil.getCharset(contentType.toString(), StandardCharsets.UTF_8);
                contentType = HttpUtil.getMimeType(contentType);

                boolean isApplicationJson = TextUtils.equals(HttpHeaderValues.APPLICATION_JSON, contentType);
                boolean isMiuiPlusJson = TextUtils.equals("application/x.miuiplus.json+oct", contentType);

                // Any other content type leaves the length and charset fields as they were.
                if (isApplicationJson || isMiuiPlusJson) {
                    // 既然选择由我来处理，那么 响应必须标记 content-length
                    CharSequence contentLengthString = headers.get(HttpHeaderNames.CONTENT_LENGTH);
                    if (contentLengthString == null) {
                        if (serverSide) {
                            throw new NotSupportedException();
                        }
                        throw new IOException("response has no content-length");
                    }
                    try {
                        contentLength = Integer.parseInt(contentLengthString.toString());
                    } catch (NumberFormatException e) {
                        if (serverSide) {
                            throw new WrapRuntimeException("bad content-length");
                        } else {
                            throw new IOException("response bad content-length");
                        }
                    }
                    // A plain JSON body is all JSON, so it needs no separate length header.
                    if (isApplicationJson) {
                        jsonLength = contentLength;
                    } else {
                        // The combined type must state through its own header how much of the body
                        // is JSON.
                        String jsonLengthString = headers.get("x-miuiplus-json-length");
                        if (jsonLengthString == null) {
                            if (serverSide) {
                                throw new WrapRuntimeException("json part length not specified");
                            } else {
                                throw new IOException("response json part length not specified");
                            }
                        }
                        try {
                            jsonLength = Integer.parseInt(jsonLengthString);
                        } catch (NumberFormatException e) {
                            if (serverSide) {
                                throw new WrapRuntimeException("bad x-miuiplus-json-length");
                            } else {
                                throw new IOException("response bad x-miuiplus-json-length");
                            }
                        }
                        // The JSON part must fit inside the body; equal lengths are accepted and
                        // leave an empty binary part, so decode then emits a bare JSONObject.
                        if (jsonLength > contentLength) {
                            if (serverSide) {
                                throw new WrapRuntimeException("x-miuiplus-json-length less than content-length");
                            } else {
                                throw new IOException("response x-miuiplus-json-length less than content-length");
                            }
                        }
                    }
                }
            }
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // The event is forwarded before removal so later handlers still see the end of the read.
        ctx.fireChannelReadComplete();
        // Removed once the whole body is decoded, so later bytes on the channel bypass this decoder.
        if (decoded) {
            ctx.pipeline().remove(this);
        }
    }
}
