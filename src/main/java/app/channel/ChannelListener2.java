/*
 * Defines the callbacks for a channel's life: a confirm request before creation, creation success
 * or failure, packets received, release with a code, and transfer progress. ChannelProcessor
 * implements it, and ChannelProvider returns that implementation.
 */
package app.channel;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;

public interface ChannelListener2 {
    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo);

    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode);

    void onChannelCreateSuccess(Channel channel);

    void onChannelReceive(Channel channel, Packet packet);

    void onChannelRelease(Channel channel, int code);

    void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress);
}
