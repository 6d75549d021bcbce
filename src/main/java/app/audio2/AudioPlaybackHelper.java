/*
 * Singleton that listens to AudioManager playback configuration changes on the app's main handler,
 * stores each new list and hands it to the current AudioSyncManager strategy. registerCallback
 * must run before unregisterCallback. The active flag is only stored and read; nothing here
 * changes it.
 */
package app.audio2;

import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.ArrayList;
import java.util.List;

public class AudioPlaybackHelper {
    public volatile boolean active = false;
    /**
     * Replaced wholesale by the list each callback receives, not merged with the previous one.
     */
    public List<AudioPlaybackConfiguration> configs = new ArrayList<>();

    public AudioPlaybackHelper() {

    }

    public abstract static class InstanceHolder {
        public static final AudioPlaybackHelper INSTANCE = new AudioPlaybackHelper();
    }

    public static AudioPlaybackHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public List<AudioPlaybackConfiguration> getConfigs() {
        return configs;
    }

    public final void setConfigs(List<AudioPlaybackConfiguration> configs) {
        this.configs = configs;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public AudioManager.AudioPlaybackCallback playbackCallback;

    public void registerCallback() {
        // Each call builds a new callback into the same field, and unregisterCallback removes only
        // the one stored last.
        playbackCallback = new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                MirrorLogger.info3("AudioPlaybackHelper","onPlaybackConfigChanged" + configs);
                setConfigs(configs);
                // Calls the strategy directly, so AudioSyncManager must already have a strategy
                // when the first callback arrives.
                AudioSyncManager.getInstance().updateStrategyList(configs);
            }
        };
        Mirror.getApp().getAudioManager().registerAudioPlaybackCallback(playbackCallback, Mirror.getApp().getMainHandler());
    }

    public void unregisterCallback() {
        Mirror.getApp().getAudioManager().unregisterAudioPlaybackCallback(playbackCallback);
        playbackCallback = null;
    }
}
