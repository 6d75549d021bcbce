/*
 * Read-only group details: id, connect start time, local address.
 */
package com.xiaomi.mirror;

import java.net.InetAddress;

public interface GroupInfo {
    String getId();
    long getStartConnectTime();

    InetAddress getMyInetAddress();
}
