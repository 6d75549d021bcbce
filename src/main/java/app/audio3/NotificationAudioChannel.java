/*
 * Runs the car terminal's notification audio channel: it captures notification, accessibility and
 * sonification sounds from any app, with no uid filter. Encoder state updates store the mute flag
 * in encoderMuted, which shouldPauseAudio returns before the pause/resume task is submitted. The
 * encoder lifecycle callbacks other than onStateUpdate only log.
 */
package app.audio3;

import android.media.AudioAttributes;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;

import java.util.Collections;

import encoder.MixRuleConfig;

import w2.RecordCallbackManager;

public class NotificationAudioChannel extends AbsCarAudioChannel {

    /**
     * Starts true, so audio counts as paused until the encoder reports its first state. It is
     * volatile because the encoder callback writes it while shouldPauseAudio reads it.
     */
    public volatile boolean encoderMuted = true;

    public NotificationAudioChannel(int channelType, Terminal terminal) {
        super(channelType, terminal);
    }

    /**
     * Same usages that createMixRuleConfig adds; keep both lists in step.
     */
    public static boolean isNotificationUsage(int usage) {
        switch (usage) {
            case AudioAttributes.USAGE_NOTIFICATION:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
            case AudioAttributes.USAGE_NOTIFICATION_EVENT:
            case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
            case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                return true;
        }
        return false;
    }

    @Override
    public int getBufferSize() {
        return 4096;
    }

    @Override
    public int getDefaultChannelType() {
        // Channel type 2 sets this channel apart from the navigation channel, which returns 1.
        return 2;
    }

    @Override
    public int getSourceMode() {
        return 1;
    }

    @Override
    public String getLogTag() {
        return "NotificationAudioChannel";
    }

    @Override
    public long getTimeoutMillis() {
        return 1000;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean shouldPauseAudio() {
        return encoderMuted;
    }

    @Override
    public RecordCallbackManager.RecordListener createEncoderCallback() {
        return new RecordCallbackManager.RecordListener() {
            @Override
            public void onStart() {
                MirrorLogger.info3(logTag, "onEncoderStart");
            }

            @Override
            public void onPrepared() {
                MirrorLogger.info3(logTag, "onEncoderPrepared");
            }

            @Override
            public void onStop() {
                MirrorLogger.info3(logTag, "onEncoderStop");
            }

            @Override
            public void onReleased() {
                MirrorLogger.info3(logTag, "onEncoderReleased");
            }

            // Unlike the navigation channel, a mute change here never sends an audio-focus
            // message; it only updates the flag and the pause state.
            @Override
            public void onStateUpdate(RecordCallbackManager.RecordState state) {
                MirrorLogger.info3(logTag, "onEncoderInfo mute: " + state.mute);
                encoderMuted = state.mute;
                // Runs after encoderMuted is updated so the task sees the new value.
                submitPauseResumeTask();
            }
        };
    }

    @Override
    public MixRuleConfig createMixRuleConfig() {
        MixRuleConfig config = new MixRuleConfig();
        // An empty uid set with needUid false means audio is matched by usage alone, from any app.
        config.setUid(Collections.emptySet());
        config.setNeedUid(false);
        // Media usage is removed so this channel does not pick up media playback, which the
        // navigation channel's rule captures for its apps.
        config.removeUsage(AudioAttributes.USAGE_MEDIA);
        config.addUsage(AudioAttributes.USAGE_NOTIFICATION);
        config.addUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST);
        config.addUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
        config.addUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED);
        config.addUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
        config.addUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY);
        config.addUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);
        return config;
    }
}
