/*
 * Media channel (type 0) of the car audio relay. Its encoder listener ties the encoder's lifecycle
 * to two system hooks: once the encoder is prepared, it watches active playback and Bluetooth SCO
 * state, and it drops both when the encoder is released. Playback changes and encoder mute reports
 * both feed the base class's pause/resume task. That task pauses the source when the base muted
 * flag is set, or when AudioPlaybackHelper reports no activity and the encoder reports mute. On
 * init and release the channel toggles the terminal's media relay flag, media session handling and
 * audio focus proxy, and broadcasts device info.
 */
package app.audio3;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.audio.AudioInfoManager;
import app.audio.MirrorMediaSessionManager;
import app.audio.PlaybackConfigWrapper;
import app.audio.focus.AudioFocusProxy;
import app.audio2.AudioPlaybackHelper;
import app.audio2.AudioSyncManager;
import app.common.ExecutorUtils;
import app.mirror.util.MirrorUtils;
import app.report.CarReportUtils;
import audio.encode.EncodeProcessor;
import encoder.MixRuleConfig;
import w2.AudioRecorderManager;
import w2.RecordCallbackManager;

public class CarMediaAudioChannel extends AbsCarAudioChannel {
    /**
     * Starts true, so until the encoder reports otherwise, shouldPauseAudio depends only on
     * AudioPlaybackHelper.
     */
    public volatile boolean encoderMuted = true;
    /**
     * Set from playback callbacks. shouldPauseAudio does not read it; it only decides whether the
     * pause/resume task runs at once or after a second.
     */
    public volatile boolean mediaActive = false;
    public AudioManager.AudioPlaybackCallback playbackCallback;
    public AudioInfoManager.ScoStateListener scoListener;
    /**
     * -1 means no relay volume has been set, and that value is still sent to relay callbacks when
     * they register.
     */
    public volatile int relayVolume = -1;

    public CarMediaAudioChannel(int port, Terminal terminal) {
        super(port, terminal);
    }

    /**
     * Called from the superclass constructor. channelOption is already set by then. Integer
     * division: channelCount 4 or 5 both give 2 * 4096 = 8192.
     */
    public int getBufferSize() {
        // with a local encoder the size follows the encoder configuration
        if (channelOption && EncodeProcessor.getConfig(channelType) != null) {
            return EncodeProcessor.getConfig(channelType).channelCount / 2 * 4096;
        }
        return 4096;
    }

    public int getSourceMode() {
        return 0;
    }

    public String getLogTag() {
        return "CarMediaAudioChannel";
    }

    public int getDefaultChannelType() {
        return 0;
    }

    /**
     * The base constructor reads this once into channelOption, and a restart reuses that value
     * even if the flag has changed.
     */
    public boolean requiresLocalEncoder() {
        return AudioRecorderManager.isDynamicChannel;
    }

    public RecordCallbackManager.RecordListener createEncoderCallback() {
        return new RecordCallbackManager.RecordListener() {
            @Override
            public void onStart() {
                MirrorLogger.info(logTag, "onEncoderStart");
            }

            @Override
            public void onPrepared() {
                MirrorLogger.info(logTag, "onEncoderPrepared");
                // The hooks are registered only once the encoder is prepared, because the SCO
                // listener edits that encoder's usages.
                CarMediaAudioChannel.this.registerPlaybackCallback();
                CarMediaAudioChannel.this.registerScoListener();
            }

            @Override
            public void onStop() {
                MirrorLogger.info(logTag, "onEncoderStop");
            }

            @Override
            public void onReleased() {
                MirrorLogger.info(logTag, "onEncoderReleased");
                CarMediaAudioChannel.this.unregisterPlaybackCallback();
                CarMediaAudioChannel.this.unregisterScoListener();
            }

            @Override
            public void onStateUpdate(RecordCallbackManager.RecordState recordState) {
                MirrorLogger.info(logTag, "onEncoderInfo mute: " + recordState.mute);
                // Stores the encoder's mute report, then reruns the pause/resume decision with it.
                CarMediaAudioChannel.this.encoderMuted = recordState.mute;
                CarMediaAudioChannel.super.submitPauseResumeTask();
            }
        };
    }

    public long getTimeoutMillis() {
        return 1000;
    }

    public MixRuleConfig createMixRuleConfig() {
        return AudioSyncManager.getInstance().getMediaInitMixRule();
    }

    public boolean isPersistent() {
        return true;
    }

    /**
     * Pauses the top media session when the source stops while the channel is still started.
     * stopChannel clears started before closing the source, so a stop notice arriving after that
     * point is ignored here.
     */
    public void onSourceStopped() {
        if (!started) {
            return;
        }
        MirrorLogger.info(logTag, "onStopAudioSource pauseTopSession");
        MirrorMediaSessionManager.getInstance().pauseTopSession();
    }

    public void onAudioSourceStarted() {
        // Runs on the executor rather than the calling thread. Once the source has started, it
        // pushes a snapshot of the active playback configurations to AudioSyncManager.
        ExecutorUtils.getScheduledExecutor().submit(() -> {
            List<AudioPlaybackConfiguration> playbackConfigurations = Mirror.getApp().getAudioManager().getActivePlaybackConfigurations();
            AudioSyncManager.getInstance().updateStrategyList(playbackConfigurations);
        });
    }

    /**
     * Pauses only when AudioPlaybackHelper reports no activity and the encoder reports mute.
     * Either activity or an unmuted encoder keeps the source running, unless the base muted flag
     * is set.
     */
    public boolean shouldPauseAudio() {
        return !AudioPlaybackHelper.getInstance().isActive() && encoderMuted;
    }

    public void onInit() {
        Terminal terminal = this.terminal;
        if (terminal == null) {
            return;
        }
        // Uses the terminal captured at construction. onInit and onRelease send the same broadcast
        // value, 1.
        terminal.setMediaRelayActive(true);
        MirrorMediaSessionManager.getInstance().start();
        AudioFocusProxy.getInstance().onMediaStart();
        MirrorUtils.sendMirrorDevicesBroadcastWithInfo(Mirror.getApp(), terminal.getId(), terminal.getTerminalId(), 1);
    }

    public void onRelease() {
        Terminal terminal = this.terminal;
        if (terminal == null) {
            return;
        }
        terminal.setMediaRelayActive(false);
        MirrorMediaSessionManager.getInstance().stop();
        AudioFocusProxy.getInstance().onMediaStop();
        MirrorUtils.sendMirrorDevicesBroadcastWithInfo(Mirror.getApp(), terminal.getId(), terminal.getTerminalId(), 1);

        // Playback-stop reporting happens only for pad-car terminals.
        if (terminal.isPadCar()) {
            CarReportUtils.reportPlaybackStop(6);
        }
    }

    public void registerPlaybackCallback() {
        playbackCallback = new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                // When playback becomes active, the task runs at once; when it becomes inactive,
                // the decision is retried after one second. Any callback or encoder update within
                // that second replaces the delayed task, so the decision uses whatever state holds
                // when the last queued task runs.
                CarMediaAudioChannel.this.mediaActive = hasActivePlayback(configs);
                MirrorLogger.info(logTag, "onPlaybackConfigChanged is media active: " + CarMediaAudioChannel.this.mediaActive);
                if (CarMediaAudioChannel.this.mediaActive) {
                    CarMediaAudioChannel.super.submitPauseResumeTask();
                } else {
                    CarMediaAudioChannel.super.schedulePauseResumeTask(1, TimeUnit.SECONDS);
                }
            }
        };
        // Callbacks arrive on the app's main handler.
        Mirror.getApp().getAudioManager().registerAudioPlaybackCallback(playbackCallback, Mirror.getApp().getMainHandler());
    }

    public void unregisterPlaybackCallback() {
        if (playbackCallback != null) {
            Mirror.getApp().getAudioManager().unregisterAudioPlaybackCallback(playbackCallback);
        }
    }

    public void registerScoListener() {
        // Ignored while the channel is stopped. SCO connected removes the notification-ringtone
        // usage from the encoder's mix, and SCO disconnected adds it back; each is followed by
        // updateMixingRule to apply the change. Other SCO states change nothing.
        scoListener = scoState -> {
            if (!CarMediaAudioChannel.this.started) {
                MirrorLogger.info(CarMediaAudioChannel.this.getLogTag(), "sco state change, not started: " + scoState);
                return;
            } else if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                MirrorLogger.info(CarMediaAudioChannel.this.getLogTag(), "sco connected, remove USAGE_NOTIFICATION_RINGTONE");
                EncodeProcessor.getEncoder(CarMediaAudioChannel.this.channelType).removeUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                EncodeProcessor.getEncoder(CarMediaAudioChannel.this.channelType).updateMixingRule();
            } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                MirrorLogger.info(CarMediaAudioChannel.this.getLogTag(), "sco disconnected, add USAGE_NOTIFICATION_RINGTONE");
                EncodeProcessor.getEncoder(CarMediaAudioChannel.this.channelType).addUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                EncodeProcessor.getEncoder(CarMediaAudioChannel.this.channelType).updateMixingRule();
            }
        };
        AudioInfoManager.getInstance().addListener(scoListener);
    }

    public void unregisterScoListener() {
        if (scoListener == null) {
            return;
        }
        AudioInfoManager.getInstance().removeListener(scoListener);
        // Cleared so that a second unregister does nothing.
        scoListener = null;
    }

    public int getRelayVolume() {
        return relayVolume;
    }

    public void setRelayVolume(int percent) {
        relayVolume = percent;
    }

    /**
     * A null list counts as no playback; otherwise the result is true if any configuration passes
     * matchesActiveConfig.
     */
    public boolean hasActivePlayback(List<AudioPlaybackConfiguration> configurations) {
        if (configurations == null) {
            return false;
        }
        boolean matched = configurations.stream().map(PlaybackConfigWrapper::new).anyMatch(this::matchesActiveConfig);
        return matched;
    }

    /**
     * The exclusions come before the media test because isMediaUsageType also accepts navigation
     * guidance. A navigation-guidance player counts only if NavigationAudioChannel does not claim
     * its package, and only while its state is PLAYER_STATE_STARTED.
     */
    public boolean matchesActiveConfig(PlaybackConfigWrapper config) {
        int usage = config.getUsage();
        if (NotificationAudioChannel.isNotificationUsage(usage)) {
            return false;
        }
        if (NavigationAudioChannel.isNavigationPackageUsage(config.getPackageName(), usage)) {
            return false;
        }
        if (!isMediaUsageType(usage)) {
            return false;
        }
        return config.getState() == AudioPlaybackConfiguration.PLAYER_STATE_STARTED;
    }

    /**
     * Media-like usages here are media, unknown, game, assistant, navigation guidance,
     * notification ringtone and voice-communication signalling; every other usage returns false.
     */
    public static boolean isMediaUsageType(int usage) {
        if (usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_UNKNOWN || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                || usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                || usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE || usage == AudioAttributes.USAGE_GAME
                || usage == AudioAttributes.USAGE_ASSISTANT) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same exclusions as matchesActiveConfig, but identifies navigation by pid and uid
     * instead of package name, and does not check the player state.
     */
    public static boolean isRelevantMediaConfig(int pid, int uid, int usage) {
        if (NotificationAudioChannel.isNotificationUsage(usage)) {
            return false;
        }
        if (NavigationAudioChannel.isNavigationUsage(pid, uid, usage)) {
            return false;
        }
        return isMediaUsageType(usage);
    }

    /**
     * Static accessors for the volatile fields; the setters return the value they assign.
     */
    public static boolean isMediaActive(CarMediaAudioChannel channel) {
        return channel.mediaActive;
    }

    public static boolean setEncoderMuted(CarMediaAudioChannel channel, boolean muted) {
        return channel.encoderMuted = muted;
    }

    public static boolean setMediaActive(CarMediaAudioChannel channel, boolean active) {
        return channel.mediaActive = active;
    }
}
