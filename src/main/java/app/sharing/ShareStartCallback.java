/*
 * Channel-keep callback that startShare passes to keepChannel, with only the keep-failure case
 * acting. A failure reports the failed start with its reason and p2p-timeout flag, shows a toast
 * and calls exitShare(true, false). With removeTask false that call only resets local share state.
 */
package app.sharing;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import app.lyra2.DeviceChannelManager.ChannelCallback;

import com.xiaomi.mirror.utils.ToastUtils;

public class ShareStartCallback implements ChannelCallback {
    private static final String TAG = "ShareLyraMessageProcessor";
    public final ShareLyraMessageProcessor processor;

    public ShareStartCallback(ShareLyraMessageProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onKeepSucceeded(Channel channel) {
    }

    @Override
    public void onKeepFailed(int reason, boolean p2pTimeout) {
        MirrorLogger.error3(TAG, "startShare onChannelFailed reason:" + reason);
        processor.reportShareStart(false, p2pTimeout, reason);
        ToastUtils.showToastResId(R.string.share_device_unplugged);
        ShareLyraMessageProcessor.getInstance().exitShare(true, false);
    }

    @Override
    public void onChannelRelease(Channel channel, int reason) {
    }
}
