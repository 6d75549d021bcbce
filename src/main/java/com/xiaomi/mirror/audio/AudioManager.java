/*
 * Shares one hardware audio encoder among mirroring and other audio links. The encoder starts on
 * the first link and is stopped and released when the last link goes. link and unlink post their
 * work to the main handler, so doLink and doUnlink change mAudioCount and mIsMirrorOpen on that
 * handler's thread, in posting order. Routecast UIDs are edited on a RoutecastUpdater copy and
 * handed back through apply to updateRoutecast. That method pushes them to the encoder only while
 * routecast is enabled and no mirror is open.
 */
package com.xiaomi.mirror.audio;

import android.media.MediaFormat;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.encode.AudioEncodeConfig;
import com.xiaomi.mirror.encode.AudioHardEncoder;
import com.xiaomi.mirror.encode.MtkAudioHardEncoder;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import java.util.HashSet;
import java.util.Set;

public class AudioManager {
    public static final String TAG = "AudioManager";
    public int mAudioCount;
    public AudioHardEncoder mAudioHardEncoder;
    public boolean mIsMirrorOpen;
    public Set<Integer> mRoutecastSet = new HashSet<>();

    public AudioManager() {
        mAudioCount = 0;
        AudioEncodeConfig audioconfig = new AudioEncodeConfig(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                192000, 48000, 2, 2);
        // The MTK encoder is tried only on MTK devices that have the permission. Any exception
        // from its constructor falls back to the plain AudioHardEncoder with the same config, and
        // the log line reports which one is in use.
        boolean useMtkRecord = AudioUtils.IS_MTK && AudioUtils.hasPermission(Mirror.getInstance());
        if (useMtkRecord) {
            try {
                mAudioHardEncoder = new MtkAudioHardEncoder(audioconfig);
            } catch (Exception e) {
                useMtkRecord = false;
                mAudioHardEncoder = new AudioHardEncoder(audioconfig);
            }
        } else {
            mAudioHardEncoder = new AudioHardEncoder(audioconfig);
        }
        Logs.d(TAG, "useMtkRecord:" + useMtkRecord);
    }

    /**
     * A mirror link counts only once while mIsMirrorOpen is set, so a second mirror link leaves
     * mAudioCount unchanged. Every non-mirror link adds one, and each counted link attaches the
     * control and calls prepare and start.
     */
    private void doLink(MirrorControlSource mirrorControl, boolean isMirror) {
            if (!isMirror || !mIsMirrorOpen) {
                mAudioCount++;
                mAudioHardEncoder.attachMirrorControl(mirrorControl);
                mAudioHardEncoder.prepare();
                mAudioHardEncoder.start();
            }
            if (isMirror) {
                mIsMirrorOpen = true;
            }
    }

    /**
     * Example: a mirror link and then a non-mirror link give a count of 2. Unlinking the mirror
     * drops it to 1 and clears mIsMirrorOpen while the encoder keeps running. Only the later
     * non-mirror unlink reaches 0 and stops and releases it.
     */
    private void doUnlink(boolean isMirror) {
            if (mAudioCount == 0) {
                Logs.e(TAG, "unlink while not linked!");
                return;
            }

            // A mirror unlink with no mirror open is rejected before the count changes, so it
            // cannot stop an encoder held by other links.
            if (isMirror) {
                if (!mIsMirrorOpen) {
                    Logs.e(TAG, "unlink while not linked!");
                    return;
                }
                mIsMirrorOpen = false;
            }

            mAudioCount--;
            if (mAudioCount == 0) {
                mAudioHardEncoder.stop();
                mAudioHardEncoder.release();
            }
    }

    /**
     * A null set empties the current set in place. A non-null set replaces the reference, so the
     * manager then shares the caller's set object.
     */
    private boolean updateRoutecast(Set<Integer> set) {
        Logs.d(TAG, "updateRoutecast " + (set != null ? TextUtils.join(",", set) : "null"));
        if (set != null) {
            mRoutecastSet = set;
        } else {
            mRoutecastSet.clear();
        }
        // When pushing, the set is sent first with false and then with true, and only the second
        // result is returned. In every other case, including an empty set or an open mirror, only
        // the false call is made.
        if (isRoutecastEnabled() && !mIsMirrorOpen && !mRoutecastSet.isEmpty()) {
            mAudioHardEncoder.updateUidSet(mRoutecastSet, false);
            return mAudioHardEncoder.updateUidSet(mRoutecastSet, true);
        } else {
            return mAudioHardEncoder.updateUidSet(mRoutecastSet, false);
        }

    }

    /**
     * Returns null while routecast is disabled, so callers must check. The updater works on a
     * copy, so its edits change nothing here until apply.
     */
    public RoutecastUpdater getRoutecastUpdater() {
        return isRoutecastEnabled() ? new RoutecastUpdater(mRoutecastSet) : null;
    }

    public boolean isRoutecastEnabled() {
        return GlobalConfig.isRoutecastEnabled();
    }

    public void link(MirrorControlSource mirrorControl, boolean isMirror) {
        Logs.d(TAG, "link isMirror " + isMirror);
        Mirror.getInstance().getMainHandler().post(() ->
                doLink(mirrorControl, isMirror));
    }

    /**
     * Type 2 selects raw PCM and type 1 selects AAC. Any other value leaves the encoder config
     * unchanged.
     */
    public void setAudioEncodeConfig(int encodeType, int bitrate,int sampleRate, int channelCount,int format) {
        if (encodeType == 2) {
            mAudioHardEncoder.setAudioEncodeConfig(MediaFormat.MIMETYPE_AUDIO_RAW, bitrate,sampleRate, channelCount,format);
        }
        if (encodeType == 1) {
            mAudioHardEncoder.setAudioEncodeConfig(MediaFormat.MIMETYPE_AUDIO_AAC, bitrate,sampleRate, channelCount,format);
        }
    }

    /**
     * Passing null clears the UID set, so toggling the flag either way drops all routecast UIDs
     * and pushes the empty set with false.
     */
    public void setRoutecastEnabled(boolean enabled) {
        GlobalConfig.setRoutecastEnabled(enabled);
        updateRoutecast(null);
    }

    public void unlink(boolean isMirror) {
        Logs.d(TAG, "unlink isMirror " + isMirror);
        Mirror.getInstance().getMainHandler().post(() ->
                doUnlink(isMirror));
    }

    /**
     * Chainable editor whose apply sends its set to the AudioManager held by DisplayManagerImpl.
     * After apply, that manager holds this same set object, so later edits here alter it but reach
     * the encoder only on the next apply.
     */
    public static class RoutecastUpdater {
        public final Set<Integer> mSet;

        public RoutecastUpdater(Set<Integer> set) {
            mSet = new HashSet<>(set);
        }

        public RoutecastUpdater add(int uid) {
            mSet.add(uid);
            return this;
        }

        public boolean apply() {
            return DisplayManagerImpl.get().getAudioManager()
                    .updateRoutecast(mSet);
        }

        public RoutecastUpdater clear() {
            mSet.clear();
            return this;
        }

        public RoutecastUpdater remove(int uid) {
            mSet.remove(uid);
            return this;
        }
    }
}
