/*
 * Treats a focus event as navigation only when its package is in the configured navigation channel
 * list and its usage is one of the three listed. Such events are always consumed by returning
 * true. While the call state is idle a navigation-channel focus message is sent, with the flag
 * false for a grant and true for a loss. During a call the event is only logged. All other events
 * go to the base handler.
 */
package app.audio.focus;

import android.media.AudioAttributes;
import android.media.AudioFocusInfo;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.proto.AudioFocus;

import java.util.Arrays;
import java.util.List;

import app.audio2.AudioSyncManager;
import car.config.CarCloudConfig;

/**
 * 处理导航焦点
 */
public class NavigationAudioFocusInterceptor extends AudioFocusHandler {

    private static final String TAG = "NavigationAudioFocusInterceptor";

    /**
     * Media and voice-communication usages are included, so a listed navigation app's media or
     * voice focus is also routed to the navigation channel.
     */
    public static final List navigationUsages = Arrays.asList(AudioAttributes.USAGE_MEDIA,
            AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, AudioAttributes.USAGE_VOICE_COMMUNICATION);

    @Override
    public boolean handleFocusGrant(AudioFocusProxy afProxy, AudioFocusInfo afi, int focusGain) {
        if (!isNavigationFocus(afi)) {
            return super.handleFocusGrant(afProxy, afi, focusGain);
        }

        // The state comes from the shared watcher. Before its first call-state callback the state
        // is 0, which counts as idle, so the message is sent.
        if (AudioFocusWatcher.getInstance().isCallIdle()) {
            AudioSyncManager.getInstance().sendAudioFocusMessage(AudioFocus.ProtoAudioFocus.ChannelType.NAVIGATION,
                    false, afi);
        } else {
            MirrorLogger.debug3(TAG, "onAudioFocusGrant() ignore this focus");
        }
        return true;
    }

    @Override
    public boolean handleFocusLoss(AudioFocusProxy afProxy, AudioFocusInfo afi, boolean deviceLost) {
        if (!isNavigationFocus(afi)) {
            return super.handleFocusLoss(afProxy, afi, deviceLost);
        }

        if (AudioFocusWatcher.getInstance().isCallIdle()) {
            AudioSyncManager.getInstance().sendAudioFocusMessage(AudioFocus.ProtoAudioFocus.ChannelType.NAVIGATION,
                    true, afi);
        } else {
            MirrorLogger.debug3(TAG, "onAudioFocusLoss() ignore this focus");
        }
        return true;
    }

    public final boolean isNavigationFocus(AudioFocusInfo afi) {
        // Both tests must hold: a listed package with an alarm usage, or an unlisted package with
        // navigation usage, falls through to the base handler.
        return CarCloudConfig.getInstance().getNavigationChannelList().contains(afi.getPackageName())
                && navigationUsages.contains(afi.getAttributes().getUsage());
    }
}
