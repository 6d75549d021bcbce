/*
 * Turns one HTTP body into either a JSONObject or a JsonOct, using sizes learned earlier from the
 * headers. userEventTriggered must see the HttpHeaders event first: it stores the charset, total
 * length and JSON part length in fields. decode then waits until the whole body has accumulated,
 * checks its size, parses the leading JSON part and passes on any remaining bytes as the binary
 * part. Errors become HTTP error exceptions on a server channel and IOException otherwise.
 */
package com.xiaomi.mirror.remoteresolver;

import android.text.TextUtils;

import com.xiaomi.mirror.connection.http.exception.BadRequestException;
import com.xiaomi.mirror.connection.http.exception.LengthRequiredException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ServerChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http2.Http2Exception;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public class JsonOctDecoder extends ByteToMessageDecoder {
    /**
     * Total body size from content-length; decode waits for at least this many bytes.
     */
    public int mLength;
    /**
     * Byte size of the leading JSON part: the whole body for plain JSON, otherwise the JSON-length
     * header value, never more than mLength.
     */
    public int mJsonLength;
    /**
     * Charset named in the content type, UTF-8 when it names none; used only to read the JSON
     * part.
     */
    public Charset mCharset;
    /**
     * Set in handlerAdded from whether the channel is a ServerChannel, and read wherever an error
     * is raised.
     */
    public boolean mServer;
    public boolean mDecoded;

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
        // Removed once the whole body is decoded.
        if (mDecoded) {
            ctx.pipeline().remove(this);
        }
    }

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in,
            List<Object> out) throws Exception {
        // ByteToMessageDecoder keeps accumulating input across calls, so this returns without
        // reading until mLength bytes are buffered.
        if (!in.isReadable(mLength)) {
            return;
        }
        int length = in.readableBytes();
        // Only more bytes than announced can reach here; for example content-length 10 with 12
        // bytes buffered throws.
        if (length != mLength) {
            if (mServer) {
                throw new BadRequestException("content-length does not match");
            } else {
                throw new IOException("response content-length does not match");
            }
        }
        // Reads mJsonLength bytes, not characters, and leaves the reader index at the start of the
        // binary part.
        JSONObject json = new JSONObject(in.readCharSequence(mJsonLength, mCharset).toString());
        // Example: content-length 100 and JSON length 40 leave a 60-byte binary part; with plain
        // JSON the two are equal and nothing remains.
        int octLength = length - mJsonLength;
        if (octLength > 0) {
            // Copied out of the accumulated input, so the input is freed once decoded.
            out.add(new JsonOct(json, Unpooled.copiedBuffer(in.readSlice(octLength))));
        } else {
            // A JSON-oct body whose JSON length equals the total length is also emitted as a bare
            // JSONObject.
            out.add(json);
        }
        mDecoded = true;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        mServer = ctx.channel() instanceof ServerChannel;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
            throws Http2Exception, IOException {
        // Headers arrive as a user event rather than a read; other content types, or a missing
        // one, leave the fields unchanged.
        if (evt instanceof HttpHeaders) {
            HttpHeaders headers = (HttpHeaders) evt;
            CharSequence contentType = headers.get(HttpHeaderNames.CONTENT_TYPE);
            if (contentType != null) {
                mCharset = HttpUtil.getCharset(contentType, StandardCharsets.UTF_8);
                CharSequence mimeType = HttpUtil.getMimeType(contentType);
                boolean matchJson = TextUtils.equals("application/json", mimeType);
                boolean matchJsonOct = TextUtils.equals(JsonOct.MIME_TYPE_JSON_OCT, mimeType);
                if (matchJson || matchJsonOct) {
                    CharSequence contentLengthValue = headers.get(HttpHeaderNames.CONTENT_LENGTH);
                    if (contentLengthValue == null) {
                        if (mServer) {
                            throw new LengthRequiredException();
                        } else {
                            throw new IOException("response has no content-length");
                        }
                    }
                    try {
                        // A negative value is sent through the same catch, so it gives the same
                        // bad content-length error as a non-numeric one.
                        mLength = Integer.parseInt(contentLengthValue.toString());
                        if (mLength < 0) {
                            throw new NumberFormatException("negative content-length");
                        }
                    } catch (NumberFormatException e) {
                        if (mServer) {
                            throw new BadRequestException("bad content-length");
                        } else {
                            throw new IOException("response bad content-length");
                        }
                    }
                    if (matchJson) {
                        mJsonLength = mLength;
                    } else {
                        CharSequence xJsonLengthValue =
                                headers.get(
                                        JsonOct.HEADER_X_MIUIPLUS_JSON_LENGTH);
                        if (xJsonLengthValue == null) {
                            if (mServer) {
                                throw new BadRequestException(
                                        "json part length not specified");
                            } else {
                                throw new IOException("response json part length not "
                                        + "specified");
                            }
                        }
                        try {
                            mJsonLength = Integer.parseInt(xJsonLengthValue.toString());
                            if (mJsonLength < 0) {
                                throw new NumberFormatException(
                                        "negative x-miuiplus-json-length");
                            }
                        } catch (NumberFormatException e) {
                            if (mServer) {
                                throw new BadRequestException(
                                        "bad x-miuiplus-json-length");
                            } else {
                                throw new IOException(
                                        "response bad x-miuiplus-json-length");
                            }
                        }
                        // The JSON part must fit in the body; equal lengths are allowed and yield
                        // no binary part.
                        if (mLength < mJsonLength) {
                            if (mServer) {
                                throw new BadRequestException(
                                        "x-miuiplus-json-length less than " +
                                                "content-length");
                            } else {
                                throw new IOException("response x-miuiplus-json-length" +
                                        " less than content-length");
                            }
                        }
                    }
                }
            }
        }
        // The event is always passed on, so later handlers also see the headers.
        super.userEventTriggered(ctx, evt);
    }
}
