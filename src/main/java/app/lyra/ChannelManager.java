/*
 * Keeps a registry of open channels keyed by channel id and tears them down through the shared
 * ChannelManagerProxy. Destroying a channel first asks the proxy to destroy it, then drops it from
 * the registry. Lookups by device scan the registry for a matching device id, which ConnectHelper
 * uses to avoid opening a second channel to the same device.
 */
package app.lyra;

import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import app.mirror.util.DeviceUtils2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {


    public ChannelManagerProxy channelClient = ChannelManagerProxy.getInstance(Mirror.getApp());
    /**
     * Static, so every ChannelManager shares one registry; adding a channel whose id is already
     * present replaces the old entry.
     */
    public static final Map<Integer, Channel2> channels = new ConcurrentHashMap<>(2);

    public static abstract class InstanceHolder {
        public static final ChannelManager instance =  new ChannelManager();

    }

    public static ChannelManager getInstance() {
        return InstanceHolder.instance;
    }
    public void addChannel(Channel2 channel) {
        channels.put(channel.getChannelId(), channel);
    }

    public void clearChannels(){
        channels.clear();
    }

    public void destroyAllChannels() {
        // Each destroyChannel call also removes its own entry. The concurrent map allows removal
        // during forEach, and the final clear drops anything added meanwhile.
        channels.forEach((id, channel) -> destroyChannel(channel.getChannelId()));
        channels.clear();
    }

    public void destroyChannelsForDevice(String deviceId){
        MirrorLogger.info2("CarChannelManager","destroyAllChannelForDeviceId " +
                ", destroyChannel",new Throwable());
        channels.entrySet().stream()
        .filter(entry -> entry.getValue().getDeviceId().equals(deviceId))
        .forEach(entry -> destroyChannel(entry.getValue().getChannelId()));
    }

    public void onConnectionEvent(int connectEvent) {
        // Only event code 32 on a device that is not a pad tears everything down; any other event
        // is ignored.
        if (32 == connectEvent && DeviceUtils2.isNotPad()) {
            //if not pad,destroy all channels
            destroyAllChannels();
        }
    }

    public void destroyChannel(int channelId) {
        MirrorLogger.info2("CarChannelManager","destroyChannelByChannelId, " +
                "destroyChannel",new Throwable());
        channelClient.destroyChannel(channelId);

        removeChannel(channelId);
    }

    public Channel2 getChannel(int channelId) {
        return (Channel2)channels.get(channelId);
    }

    public Channel2 getChannelForDevice(String deviceId) {
        // Returns the first match in the map's iteration order, or null when no channel has this
        // device id.
        return channels.entrySet().stream()
                .filter(entry -> entry.getValue().getDeviceId().equals(deviceId))
                .findFirst()
                .map(entry -> entry.getValue())
                .orElse(null);
    }

    public Map getChannels() {
        return channels;
    }

    public boolean hasChannelForDevice(String deviceId) {
        return getChannelForDevice(deviceId) !=null;
    }

    public void removeChannel(int channelId) {
        channels.remove(channelId);
    }
}
