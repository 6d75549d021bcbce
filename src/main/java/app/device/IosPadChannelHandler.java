package app.device;

import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;
import cast.control.RemoteChannelRegistry;

import com.xiaomi.mirror.RemoteDevice;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

import app.common.Logger2;

// iPad 远端设备的通道配置与数据转发
public class IosPadChannelHandler extends RemoteDevice.ChannelDescriptor {
    @Override
    public RemoteDevice.ChannelReceiveListener getListener() {
        return (channel, packet) -> {
            Logger2.debug("RemoteDeviceIosPad", "onChannelReceive :" + channel.getChannelId()
                    + " ,packet:" + packet);
            RemoteDevice.ChannelReceiveListener listener = RemoteChannelRegistry.getChannelReceiveListener();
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
        CastReportUtils.reportConnectResult(isConnected, channelId, "pad", "IPad");
    }
}
