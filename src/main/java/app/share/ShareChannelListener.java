/*
 * Routes packets received on a share channel by packet type: byte packets go to the Lyra share
 * business, while file packets and their transfer progress go to ShareFileReceiver. Packets of any
 * other type are only logged.
 */
package app.share;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.mirror.MirrorLogger;

import app.lyra3.LyraManager;
import business.ServiceProvider;

public class ShareChannelListener implements ServiceProvider.ChannelReceiveListener {
    @Override
    public void onChannelReceive(Channel channel, Packet packet) {
        MirrorLogger.debug3("ShareChannelListener", "onChannelReceive, type:" + packet.getPacketType());
        // packet type 1 carries bytes, type 2 a file
        if (packet.getPacketType() == 1) {
            LyraManager.getInstance().getSharePcBusiness().onMessageReceived(channel, packet );
        } else if (packet.getPacketType() == 2) {
            ShareFileReceiver.getInstance().onChannelReceive(channel, packet);
        }
    }

    @Override
    public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
        MirrorLogger.debug3("ShareChannelListener", String.format("onChannelTransferProgressUpdate, type:%d, channelId:%d, tag:%s, state: %d, progress: %d/%d, fileName:%s",
                packet.getPacketType(), channel.getChannelId(), packet.getTag(), progress.getTransferState(), progress.getTransferredLength(), progress.getTotalLength(), packet.getFilename()));

        // Progress for non-file packets is only logged and goes nowhere else.
        if (packet.getPacketType() == 2) {
            ShareFileReceiver.getInstance().onTransferProgress(channel, packet, progress);
        }
    }
}
