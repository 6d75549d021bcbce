/*
 * Models a link between two terminals that carries a target url, a protocol code, a method and
 * headers, all fixed at construction. Subclasses do the actual reading, writing and closing. Each
 * read or write reports its outcome through a ConnectionCallback.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.Terminal;

import java.io.OutputStream;

public abstract class Connection {
    public static final int PROTOCOL_AUTO = 0;
    public static final int PROTOCOL_TCP = 1;
    public static final int PROTOCOL_UDP = 2;

    public final Terminal start;
    public final Terminal end;
    public final String url;
    public final int protocol;
    public final Method method;
    public final Headers headers;

    public Connection(Terminal start, Terminal end, String url,
                      int protocol, Method method, Headers headers) {
        this.start = start;
        this.end = end;
        this.url = url;
        this.protocol = protocol;
        this.method = method;
        this.headers = headers;
    }

    /**
     * Maps the three protocol codes to lowercase names. Any other code falls back to its decimal
     * text, so 5 yields "5".
     */
    public static String protocolToString(int protocol){
        switch (protocol) {
            case PROTOCOL_AUTO:
                return "auto";
            case PROTOCOL_TCP:
                return "tcp";
            case PROTOCOL_UDP:
                return "udp";
            default:
                return String.valueOf(protocol);
        }
    }

    public Terminal getEnd() {
        return end;
    }

    public Headers getHeaders() {
        return headers;
    }

    public Method getMethod() {
        return method;
    }

    public int getProtocol() {
        return protocol;
    }

    public Terminal getStart() {
        return start;
    }

    public String getUrl() {
        return url;
    }

    public abstract void read(OutputStream outputStream, ConnectionCallback callback);

    public abstract void write(Object data, ConnectionCallback callback);

    public abstract void close();


    /**
     * Reports the result of one read or write: onSuccess carries no value, and onFailure carries
     * the cause.
     */
    public interface ConnectionCallback {
        void onSuccess();

        void onFailure(Throwable e);
    }
}
