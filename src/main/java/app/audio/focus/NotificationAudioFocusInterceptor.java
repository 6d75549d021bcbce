/*
 * Consumes grant and loss events whose usage is in the notification list by logging them and
 * returning true, so they never reach the base handler. The package name plays no part in the
 * decision, and every other usage is passed on unchanged.
 */
package app.audio.focus;

import android.media.AudioAttributes;
import android.media.AudioFocusInfo;

import com.xiaomi.mirror.MirrorLogger;

import java.util.Arrays;
import java.util.List;

/**
 * 处理通知焦点
 */
public class NotificationAudioFocusInterceptor extends AudioFocusHandler {

    private static final String TAG = "NotificationAudioFocusInterceptor";

    /**
     * Seven usages count as notification focus, among them accessibility, sonification and the
     * three communication request, instant and delayed kinds.
     */
    public static final List notificationUsages = Arrays.asList(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
            AudioAttributes.USAGE_NOTIFICATION, AudioAttributes.USAGE_NOTIFICATION_EVENT,
            AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST,
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT,
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED);

    @Override
    public boolean handleFocusGrant(AudioFocusProxy afProxy, AudioFocusInfo afi, int focusGain) {
        if (isNotificationFocus(afi)) {
            MirrorLogger.debug3(TAG, "onAudioFocusGrant() handle this focus");
            return true;
        }

        return super.handleFocusGrant(afProxy, afi, focusGain);
    }

    @Override
    public boolean handleFocusLoss(AudioFocusProxy afProxy, AudioFocusInfo afi, boolean deviceLost) {
        if (isNotificationFocus(afi)) {
            MirrorLogger.debug3(TAG, "onAudioFocusLoss() handle this focus");
            return true;
        }

        return super.handleFocusLoss(afProxy, afi, deviceLost);
    }

    public final boolean isNotificationFocus(AudioFocusInfo afi) {
        // The check looks only at the usage, so a notification-usage focus from any package,
        // including a navigation app, is consumed here.
        return notificationUsages.contains(afi.getAttributes().getUsage());
    }
}
