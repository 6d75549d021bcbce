/*
 * Describes one channel to ServiceProvider: its name pair, service name, connection options, a
 * capability check and a receive listener. The listener only logs each packet or progress update
 * and passes it on to whatever SharePcFeature.getInputListener returns at that moment.
 */
package app.synergy3;

import app.common.Logger2;
import app.share.SharePcFeature;

import android.util.Pair;

import business.ServiceProvider;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;

public class SynergyChannelConfig extends ServiceProvider.ChannelDescriptor {
    @Override
    public Pair getPair() {
        return new Pair<>("abnormal_disconnect", "758.0.0.0.35592");
    }

    @Override
    public ServiceProvider.ChannelReceiveListener getListener() {
        return new ServiceProvider.ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                Logger2.debug("SharePC-RemoteDevicePC", "onChannelReceive " + channel.getChannelId() + " packet:" + packet);
                // The target is looked up on every packet rather than cached, so a listener set or
                // cleared later takes effect at once. While it is null, packets are silently
                // dropped.
                ServiceProvider.ChannelReceiveListener listener = SharePcFeature.getInputListener();
                if(listener != null){
                    listener.onChannelReceive(channel, packet);
                }
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet,
                PacketTransferProgress packetTransferProgress) {
                Logger2.debug("SharePC-RemoteDevicePC", "onChannelTransferProgressUpdate " + channel.getChannelId() + " packet:" + packet);
                // Same per-call lookup as onChannelReceive; progress updates are dropped while no
                // listener is set.
                ServiceProvider.ChannelReceiveListener listener = SharePcFeature.getInputListener();
                if(listener != null){
                    listener.onChannelTransferProgressUpdate(channel, packet, packetTransferProgress);
                }
            }
        };
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        // A new options object is built on each call, so changes made to one returned instance do
        // not affect the next.
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();

        // support medium types
        options.setConnectMediumType(32);

        // require trust level
        options.setTrustLevel(16);

        // time out
        options.setTimeout(10000);

        return options;
    }

    @Override
    public ServiceName getServiceName() {
        return new ServiceName("pcmanager", "synergy");
    }

    @Override
    public boolean isSupported(int capabilityType) {
        // Only capability 32 is reported as supported, the same value passed to
        // setConnectMediumType; every other value gives false.
        if (capabilityType == 32) {
            return true;
        }
        return false;
    }
}
