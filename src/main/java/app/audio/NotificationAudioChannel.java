/*
 * Handles the notification audio channel on top of AudioChannel2. Its capture rule takes
 * notification, accessibility and sonification usages from any uid. Its encoder callback records
 * the silent flag and schedules a state update for each packet. isNotificationType classifies a
 * usage by the same set of usages that the rule captures.
 */
package app.audio;

import android.media.AudioAttributes;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;

import java.util.Collections;

import encoder.AudioHardEncoder;
import encoder.MixRuleConfig;

public class NotificationAudioChannel extends AudioChannel2 {
    /**
     * Silent flag from the latest encoder packet, true until one arrives; written on the encoder
     * callback and returned by canPlay.
     */
    private volatile boolean muted = true;

    public NotificationAudioChannel(int port, Terminal terminal) {
        super(port, terminal);
    }

    @Override
    public int getChannelCount() {
        return 4096;
    }

    @Override
    public boolean isLowLatency() {
        return false;
    }

    @Override
    public String getTag() {
        return "NotificationAudioChannel";
    }

    @Override
    public long getBufferDuration() {
        return 1000L;
    }

    @Override
    public MixRuleConfig getCodecConfig() {
        // A new rule is built on every call. Uid filtering is turned off with an empty set and
        // needUid false, media usage is removed, and seven usages are added; this list must stay
        // the same as the one in isNotificationType.
        MixRuleConfig mixRuleConfig = new MixRuleConfig();
        mixRuleConfig.setUid(Collections.emptySet());
        mixRuleConfig.setNeedUid(false);
        mixRuleConfig.removeUsage(AudioAttributes.USAGE_MEDIA);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_NOTIFICATION);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);
        return mixRuleConfig;
    }

    @Override
    public int getChannelType() {
        return 2;
    }

    @Override
    public boolean canPlay() {
        return muted;
    }

    @Override
    public int getEncodeType() {
        return 1;
    }

    @Override
    public AudioHardEncoder.EventListener getEncoderCallback() {
        // Only onPacket changes state; the other encoder events are only logged.
        return new AudioHardEncoder.EventListener() {
            @Override
            public void onStart() {
                MirrorLogger.info3(tag, "onEncoderStart");
            }

            @Override
            public void onStop() {
                MirrorLogger.info3(tag, "onEncoderPrepared");
            }

            @Override
            public void onSilence() {
                MirrorLogger.info3(tag, "onEncoderStop");
            }

            @Override
            public void onResume() {
                MirrorLogger.info3(tag, "onEncoderReleased");
            }

            @Override
            public void onPacket(AudioHardEncoder.EncodeState info) {
                MirrorLogger.info3(tag, "onEncoderInfo mute: " + info.silent);
                muted = info.silent;
                scheduleStateUpdate();
            }
        };
    }

    /**
     * True for exactly the seven usages that getCodecConfig captures, and false for any other
     * usage, including media.
     */
    public static boolean isNotificationType(int usage) {
        switch (usage) {
            case AudioAttributes.USAGE_NOTIFICATION:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
            case AudioAttributes.USAGE_NOTIFICATION_EVENT:
            case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
            case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                return true;
            default:
                return false;
        }
    }
}
