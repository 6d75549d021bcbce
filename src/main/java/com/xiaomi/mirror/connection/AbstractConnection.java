/*
 * Holds the fixed description of one connection between two RemoteDevice endpoints: source,
 * target, address, port, method and request body, all set once by the constructor and exposed
 * through getters. Subclasses supply the link itself through connect, which reports its outcome to
 * a ConnectCallback, and through start.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.RemoteDevice;

/**
 * Endpoint description whose source, target, address, port, method and body are fixed at
 * construction. Subclasses supply connect and start.
 */
public abstract class AbstractConnection {
    public final String address;
    public final RequestBody body;
    public final RemoteDevice source;
    public final RemoteDevice target;
    public final HttpMethod2 method;
    public final int port;

    public interface ConnectCallback {
        void onFailure(Throwable th);

        void onSuccess();
    }

    public abstract void connect(Object message, ConnectCallback connectCallback);

    public abstract void start();

    /**
     * Maps a protocol code to a label: 0 gives "auto", 1 gives "tcp", 2 gives "udp", and any other
     * value gives its decimal text, so 7 gives "7".
     */
    public static String protocolName(int protocol) {
        return protocol != 0 ? protocol != 1 ? protocol != 2 ? String.valueOf(protocol) : "udp" : "tcp" : "auto";
    }

    public AbstractConnection(RemoteDevice source, RemoteDevice target, String address, int port, HttpMethod2 method, RequestBody body) {
        this.source = source;
        this.target = target;
        this.address = address;
        this.port = port;
        this.method = method;
        this.body = body;
    }

    public RemoteDevice getTarget() {
        return this.target;
    }

    public RequestBody getBody() {
        return this.body;
    }

    public HttpMethod2 getMethod() {
        return this.method;
    }

    public int getPort() {
        return this.port;
    }

    public RemoteDevice getSource() {
        return this.source;
    }

    public String getAddress() {
        return this.address;
    }
}
