/*
 * Routes one channel's audio source events back to it. A start report records the encode type and
 * calls onAudioParamsChanged, a stop report calls onSourceStopped, and error -3 schedules a
 * guarded restart.
 */
package app.audio3;

import com.xiaomi.mirror.MirrorLogger;

import java.util.concurrent.TimeUnit;

import app.common.ExecutorUtils;

public class ChannelCallback implements AbsCarAudioChannel.AudioSourceCallback {
    public final AbsCarAudioChannel channel;

    public ChannelCallback(AbsCarAudioChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onStartAudioSource(int sampleRate, int bitsPerSample, int channels, int encodeType, int bitRate, int channelMask) {
        // Only encodeType is kept; the other reported parameters are not stored here.
        AbsCarAudioChannel.setEncoderType(channel, encodeType);
        channel.onAudioParamsChanged();
    }

    @Override
    public void onStopAudioSource() {
        channel.onSourceStopped();
    }

    @Override
    public void onDisplayError(int what, int extra) {
        // error -3: restart the channel after a delay if it is still running
        if (what == -3 && channel.displayErrorFuture == null) {
            // A non-null displayErrorFuture blocks further scheduling, and only cancelPendingTasks
            // clears it. So if the task fires while the channel is stopped, later -3 errors
            // schedule nothing until the channel is started or stopped again.
            channel.displayErrorFuture = ExecutorUtils.getScheduledExecutor().schedule(() -> {
                if (channel.started) {
                    channel.restartChannel();
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onDisplayInfo(int what, int extra) {
        MirrorLogger.info(channel.logTag, "onDisplayInfo what: " + what + ", extra: " + extra);
    }
}
