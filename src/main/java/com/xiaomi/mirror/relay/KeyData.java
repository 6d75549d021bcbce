/*
 * Plain holder pairing key bytes with a peer IP and port.
 */
package com.xiaomi.mirror.relay;

import androidx.annotation.Keep;

@Keep
public class KeyData {
    public byte[] keyBytes;

    public String p2pIp;

    public int port;
}
