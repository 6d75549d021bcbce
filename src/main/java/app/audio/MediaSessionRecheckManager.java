/*
 * Corrects the playing or paused state reported for the single watched package by checking it
 * against actual audio playback. A host supplies the active controller, a has-played flag, an
 * onPlay hook and a sink for session messages. startWatching registers one AudioPlaybackWatcher,
 * only for a watched controller. Each playback-config change then builds a message from the host's
 * controller, overrides its state from the matching config, and pushes it once the host has
 * played. recheckMessage turns a PLAYING message into PAUSED when AudioFocusWatcher reports the
 * package is not playing.
 */
package app.audio;

import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.MediaSessionMessage;

import java.util.Collections;
import java.util.List;

import app.audio.focus.AudioFocusWatcher;

public class MediaSessionRecheckManager {
    /**
     * Holds a single package name; every watch and recheck decision tests membership in this list.
     */
    public static final List<String> watchedPackages = Collections.singletonList("tv.danmaku.bili");

    public interface RecheckHost {
        MediaController getActiveController();

        boolean hasPlayed();

        void onPlay();

        void pushMessage(MediaSessionMessage message);
    }

    public final AudioManager audioManager;
    /**
     * Non-null exactly while the callback is registered with AudioManager.
     */
    public AudioPlaybackWatcher audioWatcher;
    public RecheckHost host;

    public MediaSessionRecheckManager(RecheckHost host) {
        audioManager = Mirror.getApp().getAudioManager();
        this.host = host;
    }

    public static boolean isWatchedPackage(String packageName) {
        return watchedPackages.contains(packageName);
    }

    public void startWatching(MediaController controller) {
        // Null or unwatched controllers are ignored, and a second start while watching only logs.
        if (controller == null || !watchedPackages.contains(controller.getPackageName())) {
            return;
        }
        if (audioWatcher != null) {
            MirrorLogger.warn3("MediaSessionRecheckManager", "audioPlayback, is watching, not need start");
            return;
        }
        MirrorLogger.debug3("MediaSessionRecheckManager", "audioPlayback, startWatchAudioPlayback");
        audioWatcher = new AudioPlaybackWatcher();
        audioManager.registerAudioPlaybackCallback(audioWatcher, null);
    }

    public void stopWatching(boolean force) {
        if (audioWatcher == null) {
            MirrorLogger.warn3("MediaSessionRecheckManager", "audioPlayback, already stopped, not need stop");
            return;
        }
        // Without force, watching continues while any watched package still has active playback.
        if (!force
                && AudioFocusWatcher.getInstance().findActivePlayback(watchedPackages) != null) {
            MirrorLogger.warn3("MediaSessionRecheckManager", "audioPlayback, pkg_list has playing, not stop");
            return;
        }
        MirrorLogger.debug3("MediaSessionRecheckManager", "audioPlayback, stopWatchAudioPlayback");
        audioManager.unregisterAudioPlaybackCallback(audioWatcher);
        audioWatcher = null;
    }

    /**
     * The rebuilt state keeps only the position, speed and actions; any other fields of the
     * original are not carried over.
     */
    public final PlaybackState replaceState(PlaybackState state, int playbackState) {
        return new PlaybackState.Builder()
                .setState(playbackState, state.getPosition(), state.getPlaybackSpeed())
                .setActions(state.getActions())
                .build();
    }

    public void recheckMessage(MediaSessionMessage message) {
        PlaybackState playbackState = message.playbackState;
        // The message is changed in place only when all four conditions hold; otherwise it is left
        // as is.
        if (watchedPackages.contains(message.packageName) && playbackState != null
                && playbackState.getState() == PlaybackState.STATE_PLAYING
                && !AudioFocusWatcher.getInstance().isPackagePlaying(message.packageName)) {
            MirrorLogger.debug3("MediaSessionRecheckManager", "recheckSessionMessagePlayStatus, " + message.packageName + " not playing, replace state to paused");
            message.playbackState = replaceState(playbackState, PlaybackState.STATE_PAUSED);
        }
    }

    public class AudioPlaybackWatcher extends AudioManager.AudioPlaybackCallback {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            super.onPlaybackConfigChanged(configs);
            MediaController controller = host.getActiveController();
            if (controller != null) {
                // One message is built per callback and shared across the loop, so it can be
                // pushed more than once.
                MediaSessionMessage message =
                        MediaSessionMessage.generateMediaSessionMsg(controller);
                for (AudioPlaybackConfiguration config : configs) {
                    PlaybackConfigWrapper wrapper = new PlaybackConfigWrapper(config);
                    // A config is used only if music is active, its package is watched, and it
                    // matches the message's package.
                    if (!wrapper.isMusicActive()) {
                        continue;
                    }
                    String configPackageName = wrapper.getPackageName();
                    if (!watchedPackages.contains(configPackageName)) {
                        continue;
                    }
                    if (!configPackageName.equals(message.packageName)) {
                        continue;
                    }
                    // Started maps to PLAYING and paused to PAUSED; any other config state is
                    // skipped.
                    Integer status = null;
                    if (wrapper.isStarted()) {
                        status = PlaybackState.STATE_PLAYING;
                    } else if (wrapper.isPaused()) {
                        status = PlaybackState.STATE_PAUSED;
                    }
                    if (status == null) {
                        continue;
                    }
                    MirrorLogger.debug3("MediaSessionRecheckManager", "onChanged, status: " + status);
                    // The state is replaced only when the message has one and it differs from the
                    // config's status.
                    if (message.playbackState != null && message.playbackState.getState() != status) {
                        message.playbackState = replaceState(message.playbackState, status);
                    }
                    // onPlay is called before hasPlayed is checked, so this same pass already sees
                    // the host's updated flag.
                    if (status == PlaybackState.STATE_PLAYING) {
                        host.onPlay();
                    }
                    if (host.hasPlayed()) {
                        host.pushMessage(message);
                    } else {
                        MirrorLogger.info3("MediaSessionRecheckManager", "onChanged not has played, return");
                    }
                }
            }
        }
    }
}
