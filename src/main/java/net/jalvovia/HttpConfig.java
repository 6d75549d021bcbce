/*
 * Holds a retry count and four timeouts for a call. Only retryCount comes from the Builder.
 * Connect and read timeouts are copied from the static defaults at construction. Write and call
 * timeouts are both fixed at 15 * 1000.
 */
package net.jalvovia;

public class HttpConfig {

    public final int retryCount;
    public final long connectTimeout;
    public final long readTimeout;
    public final long writeTimeout;
    public final long callTimeout;

    /**
     * Volatile, so a change made on one thread is seen by configs built later on other threads.
     * Configs already built keep the value they copied.
     */
    public static volatile long defaultConnectTimeout = 10 * 1000L;

    public static volatile long defaultReadTimeout = 5 * 1000L;

    public HttpConfig(Builder builder) {
        this.retryCount = builder.retryCount;
        this.connectTimeout = defaultConnectTimeout;
        this.readTimeout = defaultReadTimeout;
        this.writeTimeout = 15 * 1000L;
        // callTimeout reuses writeTimeout, so both are always equal.
        this.callTimeout = this.writeTimeout;
    }

    public static class Builder {
        public int retryCount = -1;

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public HttpConfig build() {
            return new HttpConfig(this);
        }
    }
}
