/*
 * Forwards media session and audio focus changes to the other side only under conditions set by
 * subclasses: isActive gates session forwarding and acceptPackage decides whether a focus is sent.
 * Whether or not it is sent, each non-null focus is also recorded in the shared AudioFocusHelper
 * singleton. A gain (not mute) is saved with status 1 if sent or 2 if not, and a mute removes the
 * matching record.
 */
package app.audio2;

import android.media.AudioFocusInfo;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.proto.AudioFocus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class AbsAudioTransStrategy implements AudioSyncStrategy {
    /**
     * Returned as-is by getPrimaryUids, so callers share this live set rather than a copy.
     */
    public Set sessions = new HashSet();

    public Set otherSessions = new HashSet();

    public HashMap cache = new HashMap();
    public final Object lock = new Object();

    @Override
    public boolean onMediaSessionChanged(MediaSessionMessage mediaSession) {
        // When inactive, nothing is sent, and false tells the caller the session was not handled.
        if (isActive()) {
            AudioSyncUtils.sendSessionInfo(mediaSession);
            return true;
        }
        return false;
    }


    @Override
    public boolean shouldHandleFocus(AudioFocus.ProtoAudioFocus.ChannelType channelType,
                                     boolean mute, AudioFocusInfo afi) {
        // A null focus info is neither sent nor recorded.
        if (afi == null) {
            return false;
        }
        // 是可以投屏的APP则发送焦点到车机
        if (acceptPackage(afi.getPackageName())) {
            MirrorLogger.info3("AbsAudioTransStrategy", "send focus" + afi);
            AudioSyncUtils.sendFocusInfo(channelType, mute, afi);
            if (!mute) {
                AudioFocusHelper.getInstance()
                        .saveFocus(new AudioFocusWrapper(1, afi,
                                mute, channelType));
            } else {
                AudioFocusHelper.getInstance().removeFocus(afi);
            }
            // 可投且发各端了
            return true;
        }
        MirrorLogger.info3("AbsAudioTransStrategy", "not send focus");
        if (!mute) {
            // Kept with status 2 so the helper still knows about focus held by apps that were not
            // sent; saving it also drops this package's earlier record.
            AudioFocusHelper.getInstance().saveFocus(new AudioFocusWrapper(2, afi, mute, channelType));
        } else {
            AudioFocusHelper.getInstance().removeFocus(afi);
        }
        // 不可投没发各端
        return false;
    }

    @Override
    public Set getPrimaryUids() {
        return sessions;
    }

    @Override
    public Set getSecondaryUids() {
        return otherSessions;
    }

    public abstract boolean acceptPackage(String packageName);

    public abstract boolean isActive();
}
