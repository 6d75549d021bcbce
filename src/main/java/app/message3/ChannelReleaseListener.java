/*
 * Callback that BaseCastServer.notifyChannelRelease invokes for each release.
 */
package app.message3;

import com.xiaomi.continuity.channel.Channel;

public interface ChannelReleaseListener {
    void onChannelRelease(Channel channel, int result);
}
