/*
 * Supplies the channel setup for an iPhone remote device. This covers the service name from
 * CastServiceInfos, client options with fixed medium and trust values, a receive listener, and a
 * connection callback that reports each result tagged "phone" and "IPhone".
 */
package remote;

import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;
import cast.control.RemoteChannelRegistry;

import business.ServiceProvider.ChannelDescriptor;
import business.ServiceProvider.ChannelReceiveListener;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

import app.common.Logger2;

public class IphoneChannelDescriptor extends ChannelDescriptor {
    private static final String TAG = "RemoteDeviceIosPhone";

    @Override
    public ServiceName getServiceName() {
        return CastServiceInfos.createServiceName();
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(128);
        options.setTrustLevel(16);
        return options;
    }

    @Override
    public ChannelReceiveListener getListener() {
        // The registered handler is looked up on every packet, not captured when the listener is
        // built, so a handler registered later still receives packets. With none registered, the
        // packet is only logged.
        return (channel, packet) -> {
            Logger2.debug(TAG, "onChannelReceive :" + channel.getChannelId() + " ,packet:" + packet);
            ChannelReceiveListener channelReceiveListener = RemoteChannelRegistry.getChannelListener();
            if (channelReceiveListener != null) {
                channelReceiveListener.onChannelReceive(channel, packet);
            }
        };
    }

    @Override
    public void onConnectionChanged(boolean available, int statusCode) {
        CastReportUtils.reportConnectResult(available, statusCode, "phone", "IPhone");
    }
}
