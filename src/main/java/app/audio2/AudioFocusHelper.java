/*
 * Keeps one process-wide list of audio focus records and answers queries over it. saveFocus first
 * drops the same package's records and other packages' records not reported as current by
 * MirrorMediaSessionManager, then appends. After each save, the saved package therefore has
 * exactly one record. Queries filter by whether the package exists on display 0, by status, and by
 * channel type. Removal matches one exact request via isSameFocus.
 */
package app.audio2;

import android.media.AudioFocusInfo;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.proto.AudioFocus;

import app.audio.MirrorMediaSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import mirror.display.DisplayHelper;

public class AudioFocusHelper {
    private static final String TAG = "AudioFocusHelper";
    /**
     * Copy-on-write, so the forEach and for loops below iterate a snapshot while saves and
     * removals run; each write copies the whole array.
     */
    public final List<AudioFocusWrapper> focusList = new CopyOnWriteArrayList<>();

    public AudioFocusHelper() {

    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization makes that creation thread-safe.
     */
    public abstract static class InstanceHolder {
        public static final AudioFocusHelper INSTANCE = new AudioFocusHelper();
    }

    public static AudioFocusHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void clearAll() {
        MirrorLogger.info3(TAG, "clearAllFocus");
        focusList.clear();
    }

    public final void removeOtherFocus(String packageName) {
        // A record survives if it is for packageName or its package is current in the session
        // manager; for example, saving for A drops B's record unless B is current.
        focusList.removeIf(wrapper -> {
            return !packageName.equals(wrapper.audioFocusInfo.getPackageName())
                    && !isPackageAllowed(wrapper.audioFocusInfo);
        });
    }

    public final void removeFocusOfPackage(String packageName) {
        focusList.removeIf(wrapper -> {
            return packageName.equals(wrapper.audioFocusInfo.getPackageName());
        });
    }

    /**
     * Records whose package exists on display 0; getNonValidFocuses returns the complement, and
     * records with null info appear in neither list.
     */
    public List getValidFocuses() {
        List<AudioFocusWrapper> validList = new ArrayList<>();
        focusList.forEach(wrapper -> {
            AudioFocusInfo afi = wrapper.audioFocusInfo;
            if (afi != null && DisplayHelper.isExistInDisplay(afi.getPackageName(), 0)) {
                validList.add(wrapper);
            }
        });
        return validList;
    }

    public AudioFocusInfo getMediaFocus() {
        // saveFocus appends, so this yields the oldest surviving MEDIA record's focus, or null
        // when there is none.
        return focusList.stream()
                .filter(wrapper ->
                        wrapper.channelType == AudioFocus.ProtoAudioFocus.ChannelType.MEDIA
                )
                .findFirst()
                .map(wrapper -> wrapper.audioFocusInfo)
                .orElse(null);
    }

    public List getNonValidFocuses() {
        List<AudioFocusWrapper> validList = new ArrayList<>();
        focusList.forEach(wrapper -> {
            AudioFocusInfo afi = wrapper.audioFocusInfo;
            if (afi != null && !DisplayHelper.isExistInDisplay(afi.getPackageName(), 0)) {
                validList.add(wrapper);
            }
        });
        return validList;
    }

    public List getInactiveFocuses() {
        List<AudioFocusWrapper> inactiveList = new ArrayList<>();
        focusList.forEach(wrapper -> {
            // Only records marked 2, by the strategy or by updateFocusStatus, whose package is
            // still on display 0.
            if (wrapper.status == 2) {
                AudioFocusInfo afi = wrapper.audioFocusInfo;
                if (afi != null && DisplayHelper.isExistInDisplay(afi.getPackageName(), 0)) {
                    inactiveList.add(wrapper);
                }
            }
        });
        return inactiveList;
    }

    /**
     * 是否存在其他焦点已经在播了
     *
     * @return true: 有 false: 没有
     */
    public boolean hasHandledMediaFocus() {
        MirrorLogger.info3(TAG, "hasHandledMediaFocus list size" + focusList.size());
        if (focusList.isEmpty()) {
            return false;
        }
        for (AudioFocusWrapper wapper : focusList) {
            // Status 1 is set only for focuses the strategy actually sent, so this asks whether a
            // sent MEDIA focus is still recorded.
            if (wapper.status == 1 && wapper.channelType == AudioFocus.ProtoAudioFocus.ChannelType.MEDIA) {
                MirrorLogger.info3(TAG, "hasHandledMediaFocus wapper : " + wapper);
                return true;
            }
        }
        return false;
    }

    public final boolean isPackageAllowed(AudioFocusInfo afi) {
        return MirrorMediaSessionManager.getInstance().isCurrentPackage(afi.getPackageName());
    }

    public void removeFocus(AudioFocusInfo afi) {
        MirrorLogger.info3(TAG,"removeFocus : " + afi.getPackageName());
        // If the removed package is the one HintHelper tracks, that hint state is reset before the
        // record goes.
        if (HintHelper.getCurrentPackage().equals(afi.getPackageName())) {
            HintHelper.reset();
        }
        // Matching on package, gain request and client id removes only this request; other
        // requests from the same package stay.
        focusList.removeIf(wrapper -> isSameFocus(afi, wrapper.audioFocusInfo));
        MirrorLogger.info3(TAG, "after removeFocus size: " + focusList.size());
    }

    /**
     * A null on either side never matches, so null records are never removed here.
     */
    public static boolean isSameFocus(AudioFocusInfo a, AudioFocusInfo b) {
        return a != null && b != null
                && Objects.equals(a.getPackageName(), b.getPackageName())
                && a.getGainRequest() == b.getGainRequest()
                && Objects.equals(a.getClientId(), b.getClientId());
    }

    public void saveFocus(AudioFocusWrapper audioFocusWrapper) {
        if (audioFocusWrapper == null) {
            return;
        }
        // Same-package removal runs first; then other packages are pruned, so the new record is
        // the only one for its package.
        removeFocusOfPackage(audioFocusWrapper.audioFocusInfo.getPackageName());
        // 同时删除其他包中未被允许的焦点
        removeOtherFocus(audioFocusWrapper.audioFocusInfo.getPackageName());
        focusList.add(audioFocusWrapper);
        MirrorLogger.info3(TAG, "saveFocus" + audioFocusWrapper + " ,after size = " + focusList.size());
    }

    /**
     * Marks status 2 on records whose package has left the sub screen; nothing here sets them back
     * to 1, only a later saveFocus replaces them.
     */
    public void updateFocusStatus() {
        for (AudioFocusWrapper audioFocusWrapper : focusList) {
            if (audioFocusWrapper != null &&
                    !DisplayHelper.isExistInSubScreen(audioFocusWrapper.audioFocusInfo.getPackageName())) {
                // 如果这个包名的应用不在副屏了，则把焦点设置为未激活
                audioFocusWrapper.status = 2;
            }
        }
    }
}
