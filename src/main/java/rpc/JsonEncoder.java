/*
 * Turns one outbound JSONObject or JsonWithBuffer into an HTTP message followed by a single
 * last-content body, then removes itself so later writes pass through unchanged. With no method
 * given it writes a 200 OK response; with a method and uri it writes a request. Any other message
 * is forwarded as is.
 */
package rpc;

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

public class JsonEncoder extends ChannelOutboundHandlerAdapter {

    /**
     * Null selects response mode in write; the no-argument constructor leaves both fields null.
     */
    public final HttpMethod method;
    public final String uri;

    public JsonEncoder() {
        method = null;
        uri = null;
    }

    public JsonEncoder(HttpMethod method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        JSONObject json;
        if (msg instanceof JSONObject) {
            json = (JSONObject) msg;
        } else if (msg instanceof JsonWithBuffer) {
            json = ((JsonWithBuffer) msg).getJson();
        } else {
            ctx.write(msg, promise);
            return;
        }
        HttpMessage httpMessage;
        if (method == null) {
            httpMessage = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        } else {
            httpMessage = new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, uri);
        }
        ByteBuf jsonContent = ctx.alloc().buffer();
        // The JSON text is encoded as UTF-8, which matches the charset declared in Content-Type
        // below.
        ByteBufUtil.writeUtf8(jsonContent, json.toString());
        String contentType;
        if (msg instanceof JsonWithBuffer) {
            // Records the byte count of the UTF-8 text, for example 100, so the receiving decoder
            // can split the JSON from the binary part that follows it.
            httpMessage.headers().set("x-miuiplus-json-length", jsonContent.readableBytes());
            CompositeByteBuf compositeByteBuf = ctx.alloc().compositeBuffer();
            compositeByteBuf.addComponent(true, jsonContent);
            // The caller's buffer is retained before it is added, because the composite takes over
            // one reference and releases it when the composite is freed.
            compositeByteBuf.addComponent(true, ((JsonWithBuffer) msg).getBuffer().retain());
            jsonContent = compositeByteBuf;
            contentType = "application/x.miuiplus.json+oct";
        } else {
            contentType = "application/json";
        }
        httpMessage.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType + "; " + "charset=utf-8");
        // Content-Length covers the JSON and the binary bytes together, for example 100 + 20 =
        // 120.
        HttpUtil.setContentLength(httpMessage, jsonContent.readableBytes());
        ctx.write(httpMessage);
        ctx.write(new DefaultLastHttpContent(jsonContent), promise);
        // Removing itself after the first encoded message means each encoder instance handles one
        // exchange.
        ctx.pipeline().remove(this);
    }
}
