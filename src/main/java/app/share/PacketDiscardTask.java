/*
 * Runnable that discards the packet given earlier through setPacket and then sets discarded. When
 * AppleCastHelper.isMacChannelActive() is true, MacDragHelper's onDropEnd runs first. setPacket
 * must be called before run.
 */
package app.share;

import com.xiaomi.continuity.channel.Packet;

import mirror.relay.AppleCastHelper;
import mirror.relay.MacDragHelper;

public class PacketDiscardTask implements Runnable {
    public Packet packet;
    public boolean discarded;

    public PacketDiscardTask(boolean discarded) {
        this.discarded = discarded;
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    @Override
    public void run() {
        if (AppleCastHelper.isMacChannelActive()) {
            MacDragHelper.getInstance().onDropEnd();
        }
        packet.discard();
        discarded = true;
    }
}
