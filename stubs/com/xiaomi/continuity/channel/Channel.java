// Stand-in for the connection service SDK's open channel to a peer (com.xiaomi.continuity.channel.Channel):
// sends packets through the connection service and reports their progress; role 1 opened it, 2 accepted.
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

import java.util.concurrent.Executor;

public class Channel extends ChannelBase {
    public static final int ROLE_CLIENT = 1;
    public static final int ROLE_SERVER = 2;

    private final NChannelManager manager;
    private final int channelId;
    private final String deviceId;
    private final ServiceName serviceName;
    private final ChannelInfo channelInfo;
    private final int channelRole;
    private volatile boolean active = true;

    Channel(NChannelManager manager, int channelId, String deviceId, ServiceName serviceName,
            ChannelInfo channelInfo, int channelRole) {
        this.manager = manager;
        this.channelId = channelId;
        this.deviceId = deviceId;
        this.serviceName = serviceName;
        this.channelInfo = channelInfo;
        this.channelRole = channelRole;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ServiceName getServiceName() {
        return serviceName;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public int getChannelRole() {
        return channelRole;
    }

    public boolean isActive() {
        return active;
    }

    void setInactive() {
        active = false;
    }

    /** The channel's state on a medium ("wireless" is the loopback link here). */
    public ChannelFeatureInfo getChannelStatus(String medium) {
        return new ChannelFeatureInfo(deviceId, channelInfo.getMediumType(), active ? 1 : 0);
    }

    public int send(Packet packet) {
        return send(packet, null, null);
    }

    public int send(Packet packet, PacketTransferProgressCallback callback, Executor executor) {
        if (!active) {
            return 1104000;
        }
        return manager.send(this, packet, callback, executor);
    }

    public void close() {
        manager.destroyChannel(channelId);
    }

    @Override
    public String toString() {
        return "Channel{" + channelId + " " + deviceId + " " + serviceName + (active ? "" : " closed") + "}";
    }
}
