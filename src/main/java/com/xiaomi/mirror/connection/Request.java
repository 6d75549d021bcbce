/*
 * Holds an immutable description of a call to a RemoteDevice: its target, URL, method, body and
 * priority. It can be built directly or through RequestBuilder.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.RemoteDevice;

public class Request {
    public final RemoteDevice terminal;
    public final String url;
    public final HttpMethod2 method;
    public final RequestBody body;
    public final int priority;

    /**
     * A mutable builder. Only terminal, url and priority have fluent setters; method and body are
     * read from the public fields as they stand.
     */
    public static class RequestBuilder {
        public RemoteDevice terminal;
        public String url;
        public HttpMethod2 method;
        public RequestBody body;
        /**
         * Stays zero when setPriority is never called.
         */
        public int priority = 0;

        public Request build() {
            // The URL is the only field checked here; a null terminal, method or body passes
            // through to the Request.
            if (url == null) {
                throw new NullPointerException("url must not be null");
            }
            return new Request(terminal, url, method, body, priority);
        }

        public RequestBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public RequestBuilder setTerminal(RemoteDevice terminal) {
            this.terminal = terminal;
            return this;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    public Request(RemoteDevice terminal, String url, HttpMethod2 method, RequestBody body, int priority) {
        this.terminal = terminal;
        this.url = url;
        this.method = method;
        this.body = body;
        this.priority = priority;
    }

    public RequestBody getBody() {
        return body;
    }

    public HttpMethod2 getMethod() {
        return method;
    }

    public int getPriority() {
        return priority;
    }

    public RemoteDevice getTerminal() {
        return terminal;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "request{terminal=" + getTerminal() + ", url=" + getUrl() + ", p=" + AbstractConnection.protocolName(getPriority()) + ", }";
    }
}
