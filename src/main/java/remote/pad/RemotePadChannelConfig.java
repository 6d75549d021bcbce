/*
 * Supplies the channel settings for a remote pad connection to the cast handler base: a receive
 * listener, connection options, a service name, an optional report pair and a connection-result
 * callback. The enabled flag given to the constructor is the only input that changes the options;
 * received packets are forwarded to whatever listener the shared registry holds at arrival time.
 */
package remote.pad;

import cast.control.CastHandlerBase;
import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;

import android.util.Pair;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;

import business.ServiceProvider;

import app.common.Logger2;

import app.hooks.HookRegistry;

import cast.control.RemoteChannelRegistry;

public class RemotePadChannelConfig extends CastHandlerBase {
    public RemotePadChannelConfig(boolean enabled) {
        super();
        setEnabled(enabled);
    }

    @Override
    public ServiceProvider.ChannelReceiveListener getListener() {
        return new ServiceProvider.ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                // The registry is queried on every packet, so a listener registered after this one
                // was created still receives later packets.
                Logger2.debug("RemoteDevicePad", "onChannelReceive " + channel.getChannelId() + " packet:" + packet);
                ServiceProvider.ChannelReceiveListener channelReceiveListener = RemoteChannelRegistry.getChannelListener();
                // When no listener is registered, the packet is logged and then dropped.
                if (channelReceiveListener != null) {
                    channelReceiveListener.onChannelReceive(channel, packet);
                }
            }
        };
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        ClientChannelOptionsV2 clientChannelOptionsV2 = new ClientChannelOptionsV2();
        // The medium type depends only on the flag set in the constructor: enabled gives 160 and
        // disabled gives 32.
        clientChannelOptionsV2.setConnectMediumType(getEnabled() ? 160 : 32);
        clientChannelOptionsV2.setTrustLevel(16);
        clientChannelOptionsV2.setTimeout(20000);
        return clientChannelOptionsV2;
    }

    @Override
    public ServiceName getServiceName() {
        return CastServiceInfos.createServiceName();
    }

    @Override
    public Pair getPair() {
        // A pair is produced only when the hook registry reports enabled; otherwise this returns
        // null.
        if (isAbnormalDisconnect()) {
            return new Pair("abnormal_disconnect", "758.0.0.0.37925");
        }
        return null;
    }

    public final boolean isAbnormalDisconnect() {
        return HookRegistry.isEnabled();
    }

    @Override
    public void onConnectionChanged(boolean success, int code) {
        // The device labels passed to the report are fixed, so every result is reported with the
        // same two labels.
        CastReportUtils.reportConnectResult(success, code, "phone", "AndroidPad");
    }
}
