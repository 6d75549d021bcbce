/*
 * Supplies the media route's sets. getMediaUids returns AudioAttributes usage constants, not uids,
 * and leaves out the ringtone usage while SCO audio is connected. getEmptyUids returns an empty
 * set, which buildFocusRule turns into a rule with needUid false.
 */
package app.audio2;

import android.media.AudioAttributes;
import android.media.AudioManager;

import app.audio.AudioInfoManager;

import java.util.HashSet;
import java.util.Set;

public abstract class MediaUids {
    public static Set getMediaUids() {
        return new HashSet() {
            {
                add(AudioAttributes.USAGE_UNKNOWN);
                add(AudioAttributes.USAGE_MEDIA);
                if (AudioInfoManager.getInstance().getScoAudioState() != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    add(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                }
                add(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
                add(AudioAttributes.USAGE_GAME);
                add(AudioAttributes.USAGE_ASSISTANT);
            }
        };
    }

    // 空的 uid 集合
    public static final Set getEmptyUids() {
        return new HashSet() {
        };
    }
}
