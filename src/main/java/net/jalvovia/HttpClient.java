/*
 * Subclasses turn an HttpConfig into an HttpCall. The helpers build a config with the default
 * retry count of -1 or a given one.
 */
package net.jalvovia;

public abstract class HttpClient {

    public abstract HttpCall newCall(HttpConfig builder);

    public HttpCall newDefaultCall() {
        return newCall(new HttpConfig.Builder().build());
    }

    public HttpCall newCallWithRetries(int retryCount) {
        return newCall(new HttpConfig.Builder().setRetryCount(retryCount).build());
    }

}
