/*
 * Silences the music stream for a given time, then puts the volume back unless it was changed
 * meanwhile. originalVolume doubles as the state: -1 means no mute is pending, and a positive
 * value is the level to restore.
 */
package app.audio;

import android.media.AudioManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

public class TransientMuteHelper {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    public static volatile TransientMuteHelper instance;

    public final AudioManager audioManager;
    public int originalVolume = -1;

    public static TransientMuteHelper getInstance() {
        if (instance == null) {
            synchronized (TransientMuteHelper.class) {
                if (instance == null) {
                    instance = new TransientMuteHelper();
                }
            }
        }

        return instance;
    }

    public TransientMuteHelper() {
        audioManager = Mirror.getApp().getAudioManager();
    }

    public synchronized void mute(long delay) {
        // A pending mute is neither extended nor stacked; later calls are ignored until the
        // restore runs.
        if (originalVolume >= 0) {
            return;
        }
        MirrorLogger.info3("TransientMuteHelper", "mute " + delay);

        final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // At volume 0 nothing is stored or scheduled.
        if (curVolume > 0) {
            originalVolume = curVolume;

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            MirrorLogger.debug3("TransientMuteHelper",
                    "mute music stream, original volume: " + originalVolume);

            // Example: at volume 7, mute(500) sets the stream to 0, and after 500 ms restoreVolume
            // sets it back to 7 if it is still 0. If the user raised it to 3 meanwhile, 3 is kept.
            Mirror.getApp().getMainHandler().postDelayed(this::restoreVolume, delay);
        }
    }

    public void restoreVolume() {
        MirrorLogger.info3("TransientMuteHelper", "restoreVolume " + originalVolume);
        if (originalVolume <= 0) {
            return;
        }
        final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (curVolume == 0) {
            // only restore mute
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            MirrorLogger.debug3("TransientMuteHelper", "restore volume: " + originalVolume);
        } else {
            MirrorLogger.debug3("TransientMuteHelper", "volume changed during mute");
        }

        // Cleared in both cases, so the next mute can run.
        originalVolume = -1;
    }
}
