/*
 * Configures one cast channel handler for the base class. It supplies the service name from
 * CastServiceInfos, fixed channel options, connection-result reporting, a packet listener and an
 * optional report pair. The listener forwards each packet to whatever listener
 * RemoteChannelRegistry holds when the packet arrives.
 */
package app.garvizo;

import android.util.Pair;

import app.hooks.HookRegistry;

import app.common.Logger2;

import cast.control.CastHandlerBase;
import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;

import business.ServiceProvider.ChannelReceiveListener;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;

import cast.control.RemoteChannelRegistry;

public class GarviZoConfig extends CastHandlerBase {

    public GarviZoConfig(boolean isCastEnabled) {
        // The base is constructed first, so the enabled flag is applied to a fully initialised
        // handler.
        super();
        setEnabled(isCastEnabled);
    }

    @Override
    public ServiceName getServiceName() {
        return CastServiceInfos.createServiceName();
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        // A new options object is built on every call, so callers never share or mutate a common
        // instance.
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(0xa0);
        options.setTrustLevel(0x10);
        options.setTimeout(20000);
        return options;
    }

    @Override
    public void onConnectionChanged(boolean connected, int linkType) {

        CastReportUtils.reportConnectResult(connected, linkType, "phone", "AndroidPhone");
    }

    @Override
    public ChannelReceiveListener getListener() {
        // The registry is queried per packet, not once here, so a listener registered after this
        // call still receives packets. Packets arriving while none is registered are only logged.
        return new ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                Logger2.debug("RemoteDevicePhone", "onChannelReceive " + channel.getChannelId() + " packet:" + packet);
                ChannelReceiveListener listener = RemoteChannelRegistry.getChannelListener();
                if (listener != null) {
                    listener.onChannelReceive(channel, packet);
                }
            }
        };
    }

    @Override
    public Pair getPair() {
        // Returns null when HookRegistry is not enabled, so callers must handle a null pair.
        if (shouldReportAbnormal()) {
            return new Pair<>("abnormal_disconnect", "758.0.0.0.37925");
        }
        return null;
    }

    private boolean shouldReportAbnormal() {
        return HookRegistry.isEnabled();
    }
}
