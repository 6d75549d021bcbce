/*
 * Supplies the settings for a device channel handler: a receive listener, client channel options,
 * the service name and a hook for connection changes. Received packets are not handled here; they
 * are forwarded to whatever listener the registry holds at receive time. Connection results go to
 * the reporting utility, tagged phone and Mac.
 */
package drariro.channel;

import cast.control.CastHandlerBase;
import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;
import cast.control.RemoteChannelRegistry;

import business.ServiceProvider;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

import app.common.Logger2;

public class DeviceChannelHandler extends CastHandlerBase {
    @Override
    public ServiceProvider.ChannelReceiveListener getListener() {
        return (channel, packet) -> {
            Logger2.debug("RemoteDeviceMac", "onChannelReceive :" + channel.getChannelId() + ",packet:" + packet);
            // Looked up on every packet instead of once, so a listener replaced later still
            // receives packets; when none is set, the packet is only logged and dropped.
            ServiceProvider.ChannelReceiveListener listenerNew = RemoteChannelRegistry.getChannelListener();
            if (listenerNew != null) {
                listenerNew.onChannelReceive(channel, packet);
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
    public void onConnectionChanged(boolean isConnected, int errorCode) {
        CastReportUtils.reportConnectResult(isConnected, errorCode, "phone", "Mac");
    }
}
