/*
 * Immutable host, port, token and timeout for a connection. The mutable Builder collects them
 * field by field and build freezes them.
 */
package app.idm.param;

public final class ConnectionParams {
    public final String host;
    public final int port;
    public final String token;
    public final int timeout;

    /**
     * The parameter order is host, token, port, timeout, which differs from the field order, and
     * build passes the values in this order.
     */
    public ConnectionParams(String host, String token, int port, int timeout) {
        this.host = host;
        this.token = token;
        this.port = port;
        this.timeout = timeout;
    }

    public static class Builder {
        public String host;
        public int port;
        public String token;
        public int timeout;

        public Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Fields that were never set keep their defaults, so the result can have a null host or
         * token and a zero port or timeout.
         */
        public ConnectionParams build() {
            return new ConnectionParams(host, token, port, timeout);
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
    }
}
