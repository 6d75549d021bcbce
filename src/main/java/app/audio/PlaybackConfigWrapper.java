/*
 * Wraps one AudioPlaybackConfiguration and reads its client pid, package name and player state
 * through SystemUtils the first time each is asked for. Each value is then cached, with -2 marking
 * the int values as not yet read. The usage is read once, in the constructor. isMusicActive, the
 * state checks and toString all build on these cached reads.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioPlaybackConfiguration;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;

import app.mirror.util.SystemUtils;

public class PlaybackConfigWrapper {
    final AudioPlaybackConfiguration configuration;
    /**
     * -2 means not yet read; the first pid fetched is kept for the wrapper's lifetime.
     */
    private int cachedPid = -2;
    private String cachedPackageName;
    private final int usage;
    private int cachedState = -2;

    public PlaybackConfigWrapper(AudioPlaybackConfiguration configuration) {
        this.configuration = configuration;
        // The configuration is dereferenced right away, so it must not be null.
        usage = configuration.getAudioAttributes().getUsage();
    }

    public int getClientPid() {
        if (cachedPid != -2) return cachedPid;

        cachedPid = SystemUtils.getAudioPlaybackClientPid(configuration);

        return cachedPid;
    }


    /**
     * Resolves the package from the client pid; only a non-null name is cached, so a failed lookup
     * is retried on the next call.
     */
    public String getPackageName() {
        if (cachedPackageName != null) {
            return cachedPackageName;
        }
        cachedPackageName = SystemUtils.getProcessPackageName(
                Mirror.getApp(), getClientPid());
        return cachedPackageName;
    }

    /**
     * Cached after the first read, so later state changes of the player are not seen through this
     * wrapper.
     */
    public int getState() {
        if (cachedState != -2) {
            return cachedState;
        }

        cachedState = SystemUtils.getAudioPlaybackPlayerState(configuration);

        return cachedState;
    }
    public int getUsage() {
        return usage;
    }

    /**
     * True for media usage in the started or paused state, with a resolved, non-empty package
     * name.
     */
    public boolean isMusicActive() {
        return getUsage() == AudioAttributes.USAGE_MEDIA &&
                isActive() &&
                !TextUtils.isEmpty(getPackageName());
    }

    public boolean isPaused() {
        return getState() == AudioPlaybackConfiguration.PLAYER_STATE_PAUSED;
    }

    public boolean isStarted() {
        return getState() == AudioPlaybackConfiguration.PLAYER_STATE_STARTED;
    }

    private boolean isActive() {
        return isStarted() || isPaused();
    }

    private String stateName() {
        switch (getState()) {
            case AudioPlaybackConfiguration.PLAYER_STATE_STARTED:
                return "started";
            case AudioPlaybackConfiguration.PLAYER_STATE_PAUSED:
                return "paused";
            default:
                return "other";
        }
    }

    /**
     * Calling this fills the pid, package and state caches as a side effect.
     */
    @Override
    public String toString() {
        return "MyAudioPlaybackConfiguration{" +
                "mPkgName=" + getPackageName() +
                ", mState=" + stateName() +
                ", mUsage=" + getUsage() +
                ", mClientPid=" + getClientPid() +
                '}';
    }
}
