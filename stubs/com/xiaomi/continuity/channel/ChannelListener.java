// Stand-in for the connection service SDK's channel events callback (ChannelListener).
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

public interface ChannelListener {
    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo);

    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode);

    void onChannelCreateSuccess(Channel channel);

    void onChannelReceive(Channel channel, Packet packet);

    void onChannelRelease(Channel channel, int reason);

    void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress);
}
