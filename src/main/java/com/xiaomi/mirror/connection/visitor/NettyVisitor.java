/*
 * Contract for per-terminal outgoing connectors: connect opens a connection for a request, and
 * exit closes the connector's resources.
 */
package com.xiaomi.mirror.connection.visitor;

import com.xiaomi.mirror.connection.ConnectionRequest;
import com.xiaomi.mirror.connection.NettyConnection;

import java.io.IOException;

public interface NettyVisitor {

    public NettyConnection connect(ConnectionRequest request) throws IOException;

    void exit();
}
