/*
 * Media-audio channel built on AudioChannel2 that ties the encoder's lifecycle, SCO state and
 * media-session services to the channel's start and release. The encoder callback registers the
 * SCO listener in onStop, and removes it and the playback callback in onResume. onPacket copies
 * the state's silent flag into playbackEnabled, which canPlay reads together with the playback
 * helper's state. While the channel is started, an SCO connect removes the ringtone usage from the
 * encoder and a disconnect adds it back. Static helpers decide which usages count as media and may
 * be remixed.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;

import app.audio.focus.AudioFocusProxy;

import java.util.List;

import app.audio2.AudioPlaybackHelper;
import app.audio2.AudioSyncManager;

import app.mirror.util.MirrorUtils;

import app.common.SettingsUtils;

import encoder.AudioHardEncoder;
import encoder.MixRuleConfig;

import app.report.CarReportUtils;

public class MediaAudioChannel extends AudioChannel2 {
    public AudioManager.AudioPlaybackCallback playbackCallback;
    /**
     * Kept so unregisterScoListener can remove the same instance; null whenever no listener is
     * registered.
     */
    public AudioInfoManager.ScoStateListener scoListener;

    /**
     * Written from the encoder callback and read by canPlay; volatile makes each write visible to
     * other threads.
     */
    public volatile boolean playbackEnabled = true;
    /**
     * Stays -1 until setRouteType is called.
     */
    public volatile int routeType = -1;

    public MediaAudioChannel(int port, Terminal terminal) {
        super(port, terminal);
    }

    @Override
    public AudioHardEncoder.EventListener getEncoderCallback() {
        return new AudioHardEncoder.EventListener() {
            @Override
            public void onStart() {
                MirrorLogger.info3(tag, "onEncoderStart");
            }

            @Override
            public void onStop() {
                MirrorLogger.info3(tag, "onEncoderPrepared");
                registerScoListener();
            }

            @Override
            public void onSilence() {
                MirrorLogger.info3(tag, "onEncoderStop");
            }

            @Override
            public void onResume() {
                MirrorLogger.info3(tag, "onEncoderReleased");
                unregisterPlaybackCallback();
                unregisterScoListener();
            }

            @Override
            public void onPacket(AudioHardEncoder.EncodeState state) {
                MirrorLogger.info3(tag, "onEncoderInfo mute: " + state.silent);
                playbackEnabled = state.silent;
                // The update is scheduled after the flag is written, so it sees the new value.
                scheduleStateUpdate();
            }
        };
    }

    /**
     * Each call builds a new listener and adds it to AudioInfoManager; unregisterScoListener
     * removes only the one currently held.
     */
    public void registerScoListener() {
        scoListener = state -> {
            // SCO changes before the channel starts are logged and ignored, so encoder usages
            // change only while started.
            if (!isStarted) {
                MirrorLogger.info3(getTag(), "sco state change, not started: " + state);
                return;
            }

            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                MirrorLogger.info3(getTag(), "sco connected, remove USAGE_NOTIFICATION_RINGTONE");
                // Each usage change is followed by applyUsages.
                encoder.removeUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                encoder.applyUsages();
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                MirrorLogger.info3(getTag(), "sco disconnected, add USAGE_NOTIFICATION_RINGTONE");
                encoder.addUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                encoder.applyUsages();
            }
        };
        AudioInfoManager.getInstance().addListener(scoListener);
    }

    @Override
    public int getChannelCount() {
        return 4096;
    }

    @Override
    public boolean canPlay() {
        // True only when the playback helper reports inactive and playbackEnabled is set.
        return !isBluetoothActive() && playbackEnabled;
    }

    @Override
    public boolean isLowLatency() {
        return true;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public boolean isBluetoothActive() {
        return AudioPlaybackHelper.getInstance().isActive();
    }

    public void unregisterPlaybackCallback() {
        // Unregisters only when a callback was set.
        if (playbackCallback != null) {
            Mirror.getApp().getAudioManager().unregisterAudioPlaybackCallback(playbackCallback);
        }
    }

    public void unregisterScoListener() {
        if (scoListener == null) {
            return;
        }
        AudioInfoManager.getInstance().removeListener(scoListener);
        // Cleared after removal, so a repeat call returns early.
        scoListener = null;
    }

    @Override
    public long getBufferDuration() {
        return 1000;
    }

    @Override
    public void onStarted() {
        // Runs through submitTask and hands a snapshot of the currently active playback
        // configurations to AudioSyncManager.
        submitTask(() -> {
            AudioManager audioManager = Mirror.getApp().getAudioManager();
            List<AudioPlaybackConfiguration> configurationList = audioManager.getActivePlaybackConfigurations();
            AudioSyncManager.getInstance().updateStrategyList(configurationList);
        });
    }

    @Override
    public void onInit() {
        Terminal terminal = this.terminal;
        // Without a terminal, neither init nor release touches the relay flag, sessions, focus or
        // broadcast.
        if (terminal == null) {
            return;
        }
        terminal.setMediaRelayActive(true);
        MirrorMediaSessionManager.getInstance().start();
        AudioFocusProxy.getInstance().onMediaStart();
        // The broadcast carries the value 1 in both onInit and onRelease.
        MirrorUtils.sendMirrorDevicesBroadcastWithInfo(Mirror.getApp(), terminal.getDeviceName(), terminal.getTerminalId(), 1);
    }

    @Override
    public void onRelease() {
        Terminal terminal = this.terminal;
        if (terminal == null) {
            return;
        }
        terminal.setMediaRelayActive(false);
        MirrorMediaSessionManager.getInstance().stop();
        AudioFocusProxy.getInstance().onMediaStop();
        MirrorUtils.sendMirrorDevicesBroadcastWithInfo(Mirror.getApp(), terminal.getDeviceName(), terminal.getTerminalId(), 1);
        // The playback-stop report is sent only for terminals where isPadCar is true.
        if (terminal.isPadCar()) {
            CarReportUtils.reportPlaybackStop(6);
        }
    }

    @Override
    public MixRuleConfig getCodecConfig() {
        return AudioSyncManager.getInstance().getMediaInitMixRule();
    }

    @Override
    public void onAudioSourceStop() {
        // The top media session is paused only when the audio source stops while the channel is
        // started.
        if (!isStarted) {
            return;
        }
        MirrorLogger.info3(tag, "onStopAudioSource pauseTopSession");
        MirrorMediaSessionManager.getInstance().pauseTopSession();
    }

    @Override
    public int getEncodeType() {
        return 0;
    }

    @Override
    public int getChannelType() {
        return 0;
    }

    /**
     * Returns the value it just stored.
     */
    public static boolean setPlaybackEnabled(MediaAudioChannel channel, boolean playbackEnabled) {
        channel.playbackEnabled = playbackEnabled;
        return playbackEnabled;
    }

    @Override
    public String getTag() {
        return "MediaAudioChannel";
    }

    public static void applyRemixSetting() {
        // Writes 0 to this secure setting each time it is called.
        SettingsUtils.putSecureInt(Mirror.getApp(), "remix_voip_when_speaker_selected", 0);
    }

    /**
     * Notification usages are rejected first, then navigation audio for this route and channel
     * type, and only then is the media-usage list checked. For example,
     * USAGE_ASSISTANCE_NAVIGATION_GUIDANCE is on that list but returns false when
     * NavigationAudioChannel classifies it as navigation.
     */
    public static boolean canRemix(int routeType, int channelType, int usage) {
        if (NotificationAudioChannel.isNotificationType(usage)) {
            return false;
        } else if (NavigationAudioChannel.isNavigationAudio(routeType, channelType, usage)) {
            return false;
        } else {
            return isMediaUsage(usage);
        }
    }

    public static boolean isMediaUsage(int usage) {
        // Seven usages count as media, including unknown, ringtone, navigation guidance and
        // assistant.
        return usage == AudioAttributes.USAGE_MEDIA ||
                usage == AudioAttributes.USAGE_UNKNOWN ||
                usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING ||
                usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE ||
                usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE ||
                usage == AudioAttributes.USAGE_GAME ||
                usage == AudioAttributes.USAGE_ASSISTANT;
    }
}
