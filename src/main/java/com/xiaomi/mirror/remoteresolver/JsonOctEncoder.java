/*
 * Turns one outgoing JSONObject or JsonOct into a complete HTTP/1.1 message: a request when built
 * with a method and URL, otherwise a 200 response. The JSON is written as UTF-8, and for a JsonOct
 * it is followed by its binary buffer in one composite body, with the JSON byte count in its own
 * header. Other messages pass through untouched. After one JSON message is written, the handler
 * removes itself.
 */
package com.xiaomi.mirror.remoteresolver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import org.json.JSONObject;

public class JsonOctEncoder extends ChannelOutboundHandlerAdapter {
    /**
     * A null method makes write build a response, and the URL is then ignored.
     */
    public final HttpMethod mHttpMethod;
    public final String mUrl;

    public JsonOctEncoder(HttpMethod httpMethod, String url) {
        mHttpMethod = httpMethod;
        mUrl = url;
    }

    public JsonOctEncoder() {
        mHttpMethod = null;
        mUrl = null;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg,
            ChannelPromise promise) {
        JSONObject json;
        if (msg instanceof JSONObject) {
            json = (JSONObject) msg;
        } else if (msg instanceof JsonOct) {
            json = ((JsonOct) msg).getJson();
        } else {
            ctx.write(msg, promise);
            return;
        }
        HttpMessage packet;
        if (mHttpMethod == null) {
            packet = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        } else {
            packet = new DefaultHttpRequest(HttpVersion.HTTP_1_1, mHttpMethod, mUrl);
        }

        ByteBuf content;
        String contentType;
        CompositeByteBuf contentOct;

        content = ctx.alloc().buffer();
        ByteBufUtil.writeUtf8(content, json.toString());
        if (msg instanceof JsonOct) {
            contentType = JsonOct.MIME_TYPE_JSON_OCT;
            // Counted from the encoded buffer, so the header gives UTF-8 bytes, not characters.
            packet.headers().set(JsonOct.HEADER_X_MIUIPLUS_JSON_LENGTH,
                    content.readableBytes());
            // Passing true advances the writer index, so readableBytes covers both parts.
            contentOct = ctx.alloc().compositeBuffer().
                    addComponent(true, content).
                    addComponent(true, ((JsonOct) msg).getBuf());
            content = contentOct;
        } else {
            contentType = "application/json";
        }
        packet.headers().
                set(HttpHeaderNames.CONTENT_TYPE, contentType + "; charset=utf-8");
        // Example: 40 bytes of JSON and a 60-byte buffer give content-length 100 and JSON length
        // 40, the values the decoder checks.
        HttpUtil.setContentLength(packet, content.readableBytes());
        ctx.write(packet);
        ctx.write(new DefaultLastHttpContent(content), promise);
        ctx.pipeline().remove(this);
    }
}
