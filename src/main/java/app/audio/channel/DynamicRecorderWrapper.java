/*
 * Wraps a single recorder created by a MiuiAudioPlaybackRecorder and tracks its lifecycle with two
 * flags. hasCreated is set by buildRecorder and cleared on release, and most calls return early
 * without it. recording is set by startRecording and blocks rebuilding and release(). useDynamic,
 * fixed at construction, decides which of the two fields holds the recorder; the other field stays
 * null. Rule and uid updates are routed through the owning playback recorder together with the
 * active recorder, so buildRecorder must come before them.
 */
package app.audio.channel;

import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.audiopolicy.AudioMixingRule;

import com.xiaomi.mirror.MirrorLogger;

import miui.media.MiDynamicAudioRecord;
import miui.media.MiDynamicFormat;
import miui.media.MiuiAudioPlaybackRecorder;

public class DynamicRecorderWrapper {
    public volatile boolean useDynamic = false;
    public volatile boolean hasCreated = false;
    public MiuiAudioPlaybackRecorder playbackRecorder;
    /**
     * Not volatile, unlike the two flags above; it is set only by startRecording.
     */
    public boolean recording = false;

    public MiDynamicAudioRecord dynamicRecorder;
    public MiDynamicAudioRecord recorder;

    public DynamicRecorderWrapper(MiuiAudioPlaybackRecorder playbackRecorder, boolean dynamic) {
        this.playbackRecorder = playbackRecorder;
        this.useDynamic = dynamic;
    }

    /**
     * Returns this without change while recording. Otherwise any earlier recorder is released
     * first, so repeated calls before startRecording replace the recorder instead of leaking it.
     */
    public DynamicRecorderWrapper buildRecorder(final AudioFormat format, final AudioMixingRule rule, int bufferSize, int flags) {
        if (recording) {
            MirrorLogger.info3("jdoe", "already buildRecorder ");
            return this;
        }
        if (hasCreated) {
            release();
        }
        if (useDynamic) {
            MirrorLogger.info3("jdoe", "buildRecorder mDynamicRecorder");
            // Both branches use the same factory call; only the field that receives the result
            // differs, which decides which getter later returns non-null.
            this.dynamicRecorder = playbackRecorder.createDynamicRecorder(format, rule, bufferSize, flags);
        } else {
            MirrorLogger.info3("jdoe", "buildRecorder mRecorder");
            this.recorder = playbackRecorder.createDynamicRecorder(format, rule, bufferSize, flags);
        }
        // Set only after creation returns, so if the factory throws, the wrapper stays in the
        // not-created state.
        hasCreated = true;
        return this;
    }

    /**
     * Must only follow buildRecorder: the selected field is used without a null or hasCreated
     * check. Unlike release(), this leaves recording as it was, and clears hasCreated only when the
     * recorder is released.
     */
    public void stopAndRelease() {
        if (useDynamic) {
            dynamicRecorder.stop();
        } else {
            recorder.stop();
        }

        if (playbackRecorder != null) {
            hasCreated = false;
            if (useDynamic) {
                playbackRecorder.releaseRecorder(dynamicRecorder);
                dynamicRecorder.release();
                dynamicRecorder = null;
            } else {
                playbackRecorder.releaseRecorder(recorder);
                recorder.release();
                recorder = null;
            }
        }
    }

    public MiDynamicAudioRecord getDynamicRecorder() {
        return dynamicRecorder;
    }

    public MiDynamicAudioRecord getRecorder() {
        return recorder;
    }

    /**
     * Returns -1 as a sentinel both before buildRecorder and when the selected field is null;
     * otherwise it returns the recorder's own state value.
     */
    public int getRecordingState() {
        if (!hasCreated) {
            return -1;
        }
        if (useDynamic && dynamicRecorder != null) {
            return dynamicRecorder.getRecordingState();
        } else if (recorder != null) {
            return recorder.getRecordingState();
        }
        return -1;
    }

    public int getTimestamp(AudioTimestamp timestamp, int timebase) {
        // Reports 0 when nothing has been built, without touching the timestamp argument.
        if (!hasCreated) {
            return 0;
        }
        if (useDynamic) {
            return dynamicRecorder.getTimestamp(timestamp, timebase);
        } else {
            return recorder.getTimestamp(timestamp, timebase);
        }
    }

    // Only the buffer and the last argument are passed on to the recorder.
    public MiDynamicFormat readTime(byte[] bytes, int offset, int length, int count) {
        // Returns null before buildRecorder, so callers must handle a missing format.
        if (!hasCreated) {
            return null;
        }
        if (useDynamic) {
            return dynamicRecorder.readTime(bytes, count);
        } else {
            return recorder.readTime(bytes, count);
        }
    }

    /**
     * Returns true only when a recorder was actually handed back. It returns false when nothing
     * was built, while recording, or when there is no playback recorder.
     */
    public boolean release() {
        if (!hasCreated) {
            return false;
        }
        if (recording) {
            MirrorLogger.info3("jdoe", "release already recording");
            return false;
        }
        // Cleared before the null check, so with a null playbackRecorder the flag drops while the
        // recorder field keeps its reference.
        hasCreated = false;
        if (playbackRecorder != null) {
            if (useDynamic) {
                // The recorder is first detached from its playback recorder, then released itself,
                // and the field is nulled so later calls see no recorder.
                playbackRecorder.releaseRecorder(dynamicRecorder);
                dynamicRecorder.release();
                dynamicRecorder = null;
            } else {
                playbackRecorder.releaseRecorder(recorder);
                recorder.release();
                recorder = null;
            }
            return true;
        }
        return false;
    }

    public void setAudioCapability(int[] capabilities, int mode, int flags) {
        // Forwarded only when a playback recorder exists; otherwise the call is silently ignored.
        if (playbackRecorder != null) {
            playbackRecorder.setAudioCapability(capabilities, mode, flags);
        }
    }

    /**
     * Needs a prior buildRecorder and is idempotent: a second call while recording only logs.
     */
    public void startRecording() {
        if (!hasCreated) {
            MirrorLogger.info3("jdoe", "startRecording but !mHasCreated [ " + hashCode());
            return;
        }
        if (recording) {
            MirrorLogger.info3("jdoe", "already startRecording");
            return;
        }
        if (useDynamic) {
            MirrorLogger.info3("jdoe", "mDynamicRecorder startRecording");
            dynamicRecorder.startRecording();
            recording = true;
        } else {
            MirrorLogger.info3("jdoe", "final real startRecording" + hashCode());
            recorder.startRecording();
            recording = true;
        }
    }

    public void stopRecording() {
        if (!hasCreated) {
            return;
        }
        // Calls stop only while the recording flag is false; stopAndRelease stops the recorder
        // regardless of the flag.
        if (recording) {
            MirrorLogger.info3("jdoe", "isAlreadyRecording , do not stop");
            return;
        }
        if (useDynamic) {
            dynamicRecorder.stop();
        } else {
            recorder.stop();
        }
    }

    public void updateRule(final AudioMixingRule rule) {
        if (!hasCreated) {
            return;
        }
        // The playback recorder is not null-checked here, unlike setAudioCapability, and it
        // receives whichever recorder field useDynamic selects.
        if (useDynamic) {
            playbackRecorder.updateRule(rule, dynamicRecorder);
        } else {
            playbackRecorder.updateRule(rule, recorder);

        }
    }

    public void updateUid(final int[] uids) {
        if (!hasCreated) {
            return;
        }
        // Same routing as updateRule: skipped before buildRecorder, otherwise passed the active
        // recorder.
        if (useDynamic) {
            playbackRecorder.updateUid(uids, dynamicRecorder);
        } else {
            playbackRecorder.updateUid(uids, recorder);
        }
    }
}
