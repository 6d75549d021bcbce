/*
 * Read-only view of one connection: peer address, timestamp and identifier.
 */
package com.xiaomi.mirror;

import java.net.InetAddress;

public interface ConnectionInfo {

    InetAddress getAddress();
    long getTimestamp();
    String getId();
}
