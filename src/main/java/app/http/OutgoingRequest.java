/*
 * Holds a request's target URI, method and headers. HttpClientHandler.write turns it into a
 * request head, where null headers mean only Host and, if absent, Content-Length 0 are sent.
 */
package app.http;

import android.net.Uri;

import com.xiaomi.mirror.connection.HttpMethod2;

/**
 * Data sent to the server
 */
public class OutgoingRequest {
    public Uri uri;

    public HttpMethod2 method;

    public RequestHeaders headers;

    public OutgoingRequest(Uri uri, HttpMethod2 method, RequestHeaders headers) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
    }

    public RequestHeaders getHeaders() {
        return headers;
    }

    public HttpMethod2 getMethod() {
        return method;
    }

    public Uri getUri() {
        return uri;
    }

}
