// Stand-in for the connection service SDK's sender-side progress callback (PacketTransferProgressCallback).
package com.xiaomi.continuity.channel;

public interface PacketTransferProgressCallback {
    void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress progress);
}
