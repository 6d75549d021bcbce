/*
 * Wraps Netty's DefaultHttpHeaders so that a set of HTTP headers can be passed around as the
 * program's Headers type, copying every entry in at construction.
 */
package com.xiaomi.mirror.connection.http;

import com.xiaomi.mirror.connection.Headers;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

public class NettyHeaders extends DefaultHttpHeaders implements Headers {
    public NettyHeaders(HttpHeaders headers) {
        this.setAll(headers);
    }

    /**
     * Overridden so that a copy keeps the NettyHeaders type and so still implements Headers.
     */
    @Override
    public HttpHeaders copy() {
        return new NettyHeaders(this);
    }

    public NettyHeaders(NettyHeaders headers) {
        this.setAll(headers);
    }
}
