/*
 * Records audio through MiuiAudioPlaybackRecorder for the AudioHardEncoder base, optionally
 * limited to a set of app uids. onPrepare builds the recorder from the encode config and the
 * current uid filter. onStart and onStop drive the recorder after the matching base handlers, and
 * onRelease hands it back. updateUidSet changes the filter only on a live recorder; without one it
 * returns false and keeps the old set.
 */
package com.xiaomi.mirror.encode;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import miui.media.MiuiAudioPlaybackRecorder;

public class MtkAudioHardEncoder extends AudioHardEncoder {
    public static final String TAG = "MtkAudioHardEncoder";

    /**
     * Uids to capture, applied only while mNeedUidRecord is true; updateUidSet replaces it with
     * the caller's set itself, not a copy.
     */
    public Set<Integer> mUidSet = new HashSet<>();
    public MiuiAudioPlaybackRecorder mMiuiAudioPlaybackRecorder;
    public boolean mNeedUidRecord = false;

    public MtkAudioHardEncoder(AudioEncodeConfig config) {
        super(config);
        mMiuiAudioPlaybackRecorder = new MiuiAudioPlaybackRecorder(Mirror.getInstance());
    }

    /**
     * Returns an empty array when the set is empty or filtering is off. Otherwise it copies the
     * set, and the break stops once every slot of the array sized from the set is filled.
     */
    private int[] getUidArray() {
        if (mUidSet.size() <= 0 || !mNeedUidRecord) {
            return new int[] {};
        }

        int index = 0;
        int[] result = new int[mUidSet.size()];
        Iterator<Integer> it = mUidSet.iterator();
        while (it.hasNext()) {
            result[index++] = it.next();
            if (index >= result.length) {
                break;
            }
        }
        return result;
    }

    /**
     * Order-free equality: the sizes must match and every uid in the argument must be in mUidSet.
     */
    private boolean setIsEquals(Set<Integer> set) {
        if (set.size() != mUidSet.size()) {
            return false;
        }
        Iterator<Integer> it = set.iterator();
        while (it.hasNext()) {
            if (!mUidSet.contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPrepare() {
        Logs.d(TAG, "onPrepare");
        // A channel count of 2 maps to a left-plus-right mask and any other count to mono; the uid
        // filter is read once here.
        mRecord = mMiuiAudioPlaybackRecorder.createRecorder(
                mConfig.mSampleRate,
                mConfig.mChannelCount == 2 ?
                        AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT :
                        AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                getUidArray(),
                2);

        audioRecordHandlePrepare();
    }

    @Override
    public void onRelease() {
        Logs.d(TAG, "onRelease");
        // Base cleanup runs first, and nulling mRecord makes later start, stop and uid updates
        // skip the released recorder.
        audioRecordHandleRelease();
        if (mRecord != null) {
            mMiuiAudioPlaybackRecorder.releaseRecorder(mRecord);
            mRecord = null;
        }
    }

    @Override
    public void onStart() {
        Logs.d(TAG, "onStart");
        audioRecordHandleStart();
        if (mRecord != null) {
            mRecord.startRecording();
        }
    }

    @Override
    public void onStop() {
        Logs.d(TAG, "onStop");
        audioRecordHandleStop();
        if (mRecord != null) {
            mRecord.stop();
        }
    }

    @Override
    public boolean updateUidSet(Set<Integer> uidSet, boolean needUidRecord) {
        if (mRecord != null) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Integer uid : uidSet){
                stringBuffer.append(uid).append(":");
            }
            Logs.d(TAG, stringBuffer.toString() + "needUidRecord:" + needUidRecord);

            mUidSet = uidSet;
            mNeedUidRecord = needUidRecord;
            try {
                // A failing updateUid is only logged, and the method still returns true.
                if (mNeedUidRecord) {
                    mMiuiAudioPlaybackRecorder.updateUid(getUidArray(), mRecord);
                } else {
                    mMiuiAudioPlaybackRecorder.updateUid(new int[0], mRecord);
                }
            } catch (Exception e) {
                Logs.e(TAG, "UpdateUid" + e);
            }
            return true;
        }
        Logs.d(TAG, "mRecord is null");
        return false;
    }
}
