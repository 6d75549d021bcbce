/*
 * Contract a business implements to name its service, supply the LyraServiceManager configuration
 * objects and create per-peer channel descriptors. Those descriptors describe channel options and
 * hand received packets to a listener.
 */
package business;

import android.util.Pair;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;

import app.lyra2.LyraServiceManager;

public abstract class ServiceProvider {
    public abstract String getServiceName();

    public abstract LyraServiceManager.ServiceConfig getTransferManager();

    public abstract LyraServiceManager.RegionFilter getDeviceManager();

    /**
     * Default returns null; subclasses override it to supply a descriptor for a peer version.
     */
    public ChannelDescriptor getSession(int peerVersion) {
        return null;
    }

    abstract public static class ChannelDescriptor {
        public abstract ServiceName getServiceName();

        public ClientChannelOptionsV2 getDefaultOptions() {
            return null;
        }

        public abstract ClientChannelOptionsV2 getChannelOptions();

        public abstract ChannelReceiveListener getListener();

        /**
         * Default ignores connection changes.
         */
        public void onConnectionChanged(boolean connected, int channelType) {

        }

        /**
         * Default accepts every channel type.
         */
        public boolean isSupported(int channelType) {
            return true;
        }


        public Pair getPair() {
            return null;
        }
    }

    public interface ChannelReceiveListener {
        void onChannelReceive(Channel channel, Packet packet);

        /**
         * Default body is empty, so implementers need to write only onChannelReceive.
         */
        default void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {

        }
    }

    public abstract ChannelDescriptor createSession(int peerVersion, byte[] appInfo);
}
