/*
 * A focus handler that swallows grant and loss events carrying no record, no package name or an
 * unknown usage, as well as those from the telecom server package, by returning true without
 * delegating. Every other event goes on to the base handler.
 */
package app.audio.focus;

import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;

import java.util.Arrays;
import java.util.List;

/**
 * 处理无效焦点和 Telecom 焦点
 */
public class InvalidAudioFocusInterceptor extends AudioFocusHandler {

    private static final String TAG = "InvalidAudioFocusInterceptor";

    /**
     * Package names whose grant and loss events are dropped; matching is by exact string.
     */
    public final static List telecomPackages = Arrays.asList("com.android.server.telecom");

    public final boolean isValidFocus(final AudioFocusInfo afi) {
        // The null check comes first so that a missing record short-circuits before any getter is
        // called. For example, a record with usage USAGE_UNKNOWN is invalid even when its package
        // name is set.
        return afi != null && !TextUtils.isEmpty(afi.getPackageName()) &&
                afi.getAttributes().getUsage() != AudioAttributes.USAGE_UNKNOWN;
    }

    @Override
    public boolean handleFocusGrant(AudioFocusProxy afProxy, AudioFocusInfo afi, int focusGain) {
        if (!isValidFocus(afi)) {
            MirrorLogger.warn3(TAG, "onAudioFocusGrant() invalid afi!");
            return true;
        }

        if (telecomPackages.contains(afi.getPackageName())) {
            MirrorLogger.warn3(TAG, "onAudioFocusGrant() ignored");
            return true;
        }

        return super.handleFocusGrant(afProxy, afi, focusGain);
    }

    @Override
    public boolean handleFocusLoss(AudioFocusProxy afProxy, AudioFocusInfo afi, boolean deviceLost) {
        if (!isValidFocus(afi)) {
            MirrorLogger.warn3(TAG, "onAudioFocusLoss() invalid afi!");
            return true;
        }

        if (telecomPackages.contains(afi.getPackageName())) {
            MirrorLogger.warn3(TAG, "onAudioFocusLoss ignored");
            return true;
        }

        return super.handleFocusLoss(afProxy, afi, deviceLost);
    }
}
