/*
 * Wraps a Channel as a Channel2 and delegates the device id and channel id to it.
 */
package car.cast;

import com.xiaomi.continuity.channel.Channel;

import app.lyra.Channel2;

public class LyraChannel implements Channel2 {

    public Channel channel;

    public LyraChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public String getDeviceId() {
        return channel.getDeviceId();
    }

    @Override
    public int getChannelId() {
        return channel.getChannelId();
    }

    @Override
    public int getType() {
        // Type 1 is the value CarCastServer checks before casting a managed channel to
        // LyraChannel.
        return 1;
    }

    @Override
    public String toString() {
        return "LyraChannel{" +
                "mChannel=" + channel +
                "}";
    }
}
