/*
 * Supplies the channel settings for one cast device type and forwards the packets that arrive on
 * that channel. Each override answers one CastHandlerBase hook: getChannelOptions and
 * getServiceName describe the channel, getListener handles incoming packets, and
 * onConnectionChanged reports connect results.
 */
package app.device;

import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;
import cast.control.RemoteChannelRegistry;

import business.ServiceProvider;
import cast.control.CastHandlerBase;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

import app.common.Logger2;

// iPad 远端设备的通道配置与数据转发
public class IosPadChannelHandler extends CastHandlerBase {
    @Override
    public ServiceProvider.ChannelReceiveListener getListener() {
        return (channel, packet) -> {
            Logger2.debug("RemoteDeviceIosPad", "onChannelReceive :" + channel.getChannelId()
                    + " ,packet:" + packet);
            // The registry listener is fetched again for every packet, so a listener set or
            // cleared later takes effect at once. With none registered, the packet is only logged
            // and then dropped.
            ServiceProvider.ChannelReceiveListener listener = RemoteChannelRegistry.getChannelListener();
            if (listener != null) {
                listener.onChannelReceive(channel, packet);
            }
        };
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(128);
        options.setTrustLevel(16);
        return options;
    }

    @Override
    public ServiceName getServiceName() {
        return CastServiceInfos.createServiceName();
    }

    @Override
    public void onConnectionChanged(boolean isConnected, int channelId) {
        // Each connect or disconnect is reported with the channel id and two fixed device labels.
        CastReportUtils.reportConnectResult(isConnected, channelId, "pad", "IPad");
    }
}
