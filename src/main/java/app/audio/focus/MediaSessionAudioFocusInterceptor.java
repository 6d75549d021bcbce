/*
 * Drops grant and loss events for the package the media session manager reports as current,
 * returning true without delegating. Events for any other package go to the base handler.
 */
package app.audio.focus;

import android.media.AudioFocusInfo;

import com.xiaomi.mirror.MirrorLogger;

import app.audio.MirrorMediaSessionManager;

/**
 * 媒体会话的焦点策略
 */
public class MediaSessionAudioFocusInterceptor extends AudioFocusHandler {

    private static final String TAG = "MediaSessionAudioFocusInterceptor";

    @Override
    public boolean handleFocusGrant(AudioFocusProxy afProxy, AudioFocusInfo afi, int focusGain) {
        if (isMediaSessionFocus(afi)) {
            MirrorLogger.debug3(TAG, "onAudioFocusGrant() ignore this focus");
            return true;
        }
        return super.handleFocusGrant(afProxy, afi, focusGain);
    }

    @Override
    public boolean handleFocusLoss(AudioFocusProxy afProxy, AudioFocusInfo afi, boolean deviceLost) {
        if (isMediaSessionFocus(afi)) {
            MirrorLogger.debug3(TAG, "onAudioFocusLoss() ignore this focus");
            return true;
        }
        return super.handleFocusLoss(afProxy, afi, deviceLost);
    }

    public final boolean isMediaSessionFocus(AudioFocusInfo afi) {
        // The package name is handed over as read from the record, including null, and the session
        // manager alone decides whether it matches.
        return MirrorMediaSessionManager.getInstance().isCurrentPackage(afi.getPackageName());
    }
}
