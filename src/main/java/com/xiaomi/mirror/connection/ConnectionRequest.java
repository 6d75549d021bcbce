/*
 * Holds the parameters for asking a ConnectionManager to open a connection: target terminal, url,
 * method, headers and protocol code. Instances are immutable and are made only through the nested
 * Builder. Its public fields can be set directly or through chained setters before build().
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.Terminal;

public class ConnectionRequest {
    public final Terminal terminal;
    public final String url;
    public final Method method;
    public final Headers headers;
    public final int protocol;

    public Headers getHeaders() {
        return headers;
    }

    public Method getMethod() {
        return method;
    }

    public int getProtocol() {
        return protocol;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Only terminal, url and protocol appear in the text, with the protocol shown by name, so
        // code 1 prints as p=tcp.
        return "request{" +
                "terminal=" + getTerminal() +
                ", url=" + getUrl() +
                ", p=" + Connection.protocolToString(getProtocol()) +
                ", }";
    }

    private ConnectionRequest(Terminal terminal, String url,
                              Method method, Headers headers, int protocol) {
        this.terminal = terminal;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.protocol = protocol;
    }

    public static class Builder {
        public Terminal terminal;
        public String url;
        public Method method;
        public Headers headers;
        /**
         * Defaults to PROTOCOL_AUTO, so a builder that never calls setProtocol yields protocol 0.
         */
        public int protocol = Connection.PROTOCOL_AUTO;

        public Builder setHeaders(Headers headers) {
            this.headers = headers;
            return this;
        }

        public Builder setMethod(Method method) {
            this.method = method;
            return this;
        }

        public Builder setProtocol(int protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setTerminal(Terminal terminal) {
            this.terminal = terminal;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ConnectionRequest build() {
            // Url is the only required value: a null url throws NullPointerException, while a null
            // terminal, method or headers passes through unchanged.
            if (url == null) {
                throw new NullPointerException("url must not be null");
            }

            return new ConnectionRequest(terminal, url, method, headers, protocol);
        }
    }
}
