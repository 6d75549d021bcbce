package app.lyra2;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;

/**
 * Bundles a packet with its progress and send callbacks, a class type and an optional tag, null by
 * default.
 */
public interface OutgoingPacket
{
    Packet getPacket();

    PacketTransferProgressCallback getProgressCallback();

    MessageSendCallback getTarget();

    int getClassType();

    default String getTag() { return null; }
}
