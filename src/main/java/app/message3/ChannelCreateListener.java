/*
 * Callback pair that reports a channel creation as either an error code or the created channel.
 */
package app.message3;

import com.xiaomi.continuity.channel.Channel;

public interface ChannelCreateListener {
    void onCreateFailed(int errorCode);

    void onChannelCreateSuccess(Channel channel);
}
