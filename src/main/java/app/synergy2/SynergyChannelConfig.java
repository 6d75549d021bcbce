/*
 * Describes one channel for a ServiceProvider through an identifying string pair, a receive
 * listener, client connection options and a service name. The listener handles no packets itself:
 * it logs each event and forwards it to the input listener that SharePcFeature currently exposes.
 * Events that arrive while none is exposed are logged but not forwarded. Each getter builds a new
 * object on every call.
 */
package app.synergy2;

import app.share.SharePcFeature;

import android.util.Pair;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;

import business.ServiceProvider;

import app.common.Logger2;

public class SynergyChannelConfig extends ServiceProvider.ChannelDescriptor {
    @Override
    public Pair getPair() {
        return new Pair("abnormal_disconnect", "758.0.0.0.35592");
    }

    @Override
    public ServiceProvider.ChannelReceiveListener getListener() {
        return new ServiceProvider.ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                Logger2.debug("SharePC-RemoteDeviceMac", "onChannelReceive " + channel.getChannelId() + " packet:" + packet);
                // The input listener is looked up on every packet rather than cached, so a
                // listener set or replaced after this object was built still gets later packets.
                ServiceProvider.ChannelReceiveListener inputListener = SharePcFeature.getInputListener();
                if (inputListener != null) {
                    inputListener.onChannelReceive(channel, packet);
                }
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress packetTransferProgress) {
                Logger2.debug("SharePC-RemoteDeviceMac", "onChannelTransferProgressUpdate " + channel.getChannelId() + " packet:" + packet);
                // Progress updates use the same lookup and pass the progress object along
                // unchanged.
                ServiceProvider.ChannelReceiveListener inputListener = SharePcFeature.getInputListener();
                if (inputListener != null) {
                    inputListener.onChannelTransferProgressUpdate(channel, packet, packetTransferProgress);
                }
            }
        };
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        // A fresh instance is built on each call, so changing the returned options does not affect
        // later calls.
        ClientChannelOptionsV2 clientChannelOptionsV2 = new ClientChannelOptionsV2();
        clientChannelOptionsV2.setConnectMediumType(128);
        clientChannelOptionsV2.setTrustLevel(16);
        clientChannelOptionsV2.setTimeout(10000);
        return clientChannelOptionsV2;
    }

    @Override
    public ServiceName getServiceName() {
        return new ServiceName("pcmanager", "synergy");
    }
}
