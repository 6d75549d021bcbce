/*
 * Passes on only focus grants whose focusGain argument is a full AUDIOFOCUS_GAIN and whose usage
 * is not an alarm. Losses are passed on only when the device was not lost, the record has no loss
 * received, and the usage is not an alarm. Everything else returns true without delegating.
 */
package app.audio.focus;

import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;

import com.xiaomi.mirror.MirrorLogger;

public class MediaAudioFocusInterceptor extends AudioFocusHandler {

    private static final String TAG = "MediaAudioFocusInterceptor";

    @Override
    public boolean handleFocusGrant(AudioFocusProxy afProxy, AudioFocusInfo afi, int focusGain) {
        MirrorLogger.debug3(TAG, "onAudioFocusGrant() gain request: " + afi.getGainRequest());
        // This checks the focusGain argument rather than afi.getGainRequest(). A record with a
        // transient gain request that is granted with AUDIOFOCUS_GAIN, as AudioFocusWatcher does,
        // still passes.
        if (AudioManager.AUDIOFOCUS_GAIN != focusGain) {
            MirrorLogger.debug3(TAG, "onAudioFocusGrant() ignore this focus");
            return true;
        }

        if (afi.getAttributes().getUsage() == AudioAttributes.USAGE_ALARM) {
            // we don't sync this focus
            MirrorLogger.debug3(TAG, "onAudioFocusGrant() ignore alarm focus");
            return true;
        }
        return super.handleFocusGrant(afProxy, afi, focusGain);
    }

    @Override
    public boolean handleFocusLoss(AudioFocusProxy afProxy, AudioFocusInfo afi, boolean deviceLost) {
        // Either condition stops handling here. For example, a loss with deviceLost false and
        // lossReceived AUDIOFOCUS_LOSS returns true, while a loss with lossReceived
        // AUDIOFOCUS_NONE moves on to the alarm check.
        if (deviceLost || afi.getLossReceived() != AudioManager.AUDIOFOCUS_NONE) {
            // another focus will be granted after this focus lost, we don't need to take care of the lost focus
            MirrorLogger.debug3(TAG, "onAudioFocusLoss() other focus will granted, no need to handle this, " +
                    "gain request: " + afi.getGainRequest() + ", loss received: " + afi.getLossReceived());
            return true;
        }

        if (afi.getAttributes().getUsage() == AudioAttributes.USAGE_ALARM) {
            // we don't sync this focus
            MirrorLogger.debug3(TAG, "onAudioFocusLoss() ignore alarm focus");
            return true;
        }
        return super.handleFocusLoss(afProxy, afi, deviceLost);
    }
}
