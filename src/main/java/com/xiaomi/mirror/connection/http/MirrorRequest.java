/*
 * Holds the target uri, method and headers of an outgoing request. HttpClientHandler.write turns
 * it into a request head, and with null headers only Host is set.
 */
package com.xiaomi.mirror.connection.http;

import android.net.Uri;

import com.xiaomi.mirror.connection.Method;

public class MirrorRequest {
    
    public Uri mUri;

    public Method mMethod;

    public NettyHeaders mHeaders;

    public MirrorRequest(Uri uri, Method method, NettyHeaders headers) {
        mUri = uri;
        mMethod = method;
        mHeaders = headers;
    }

    public NettyHeaders getHeaders() {
        return mHeaders;
    }

    public Method getMethod() {
        return mMethod;
    }

    public Uri getUri() {
        return mUri;
    }
}
