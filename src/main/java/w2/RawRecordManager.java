/*
 * Runs one capture thread per stream type that reads PCM from the record RecordManager holds for
 * that type, checks its format and tracks silence. Buffers that pass go to AudioSourceManager with
 * a microsecond timestamp. The static map holds at most one thread per type, and both adding and
 * removing interrupt the thread already there. While the EncodeProcessor ready flag for the type
 * is set and its change time is at least 1500 ms old, the thread reports muted and not playing,
 * then waits on the type's lock until notified. Mute changes reach the RecordCallbackManager
 * listener on the main thread.
 */
package w2;

import android.media.AudioFormat;
import android.media.AudioTimestamp;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.HashMap;

import miui.media.MiDynamicAudioRecord;
import miui.media.MiDynamicFormat;

import audio.encode.AudioEncodeConfig;
import audio.encode.EncodeProcessor;

import app.audio3.CarAudioChannelManager;
import app.audio4.AudioSourceManager;

public abstract class RawRecordManager {

    public static final HashMap<Integer, RawRecordThread> rawRecordThreads = new HashMap<>();

    /**
     * Keyed by type, so a second thread for a type replaces and interrupts the first rather than
     * running beside it.
     */
    public static void addThread(int type, RawRecordThread rrt) {
        RawRecordThread oldRrt = rawRecordThreads.remove(type);
        if (oldRrt != null) {
            MirrorLogger.info3("RawRecordManager", "Warning-Raw !!! has remain old rrt :" + oldRrt );
            oldRrt.interrupt();
        }

        MirrorLogger.info3("RawRecordManager", "add new RawRecordThread : type = " + type + " , rtt = " + rrt);
        rawRecordThreads.put(type, rrt);
    }

    public static RawRecordThread getThread(int type) {
        return rawRecordThreads.get(type);
    }

    /**
     * The interrupt makes the run loop stop at its next check or leave the lock wait; a type with
     * no thread only logs.
     */
    public static void removeAndInterruptThread(int stopType) {
        MirrorLogger.info3("RawRecordManager", "removeAndInterruptThread : type = " + stopType);

        RawRecordThread curRtt = rawRecordThreads.remove(stopType);
        if (curRtt != null) {
            MirrorLogger.info3("RawRecordManager", "removeAndInterruptThread : rtt = " + curRtt);
            curRtt.interrupt();
        }
    }


    /**
     * 通知当前播放状态
     * @param playing   true-播放，否则静默
     */
    public static void notifyRecordState(boolean playing, int type) {
        // Passes the playing flag for the source mapped to this type; run reports false at start,
        // before each wait and on exit.
        CarAudioChannelManager.getInstance().setAudioStreamState(
                AudioSourceManager.getSource(type),
                playing
        );
    }

    public static class RawRecordThread extends Thread {
        /**
         * Reused by every getTimestamp call; its nanoTime gives the listener position in
         * milliseconds and the write timestamp in microseconds.
         */
        public final AudioTimestamp timestamp = new AudioTimestamp();
        /**
         * Set when silence outlasts the mute threshold or while waiting on the lock; read by the
         * lambdas posted to the main thread.
         */
        public  boolean muted;
        public long lastActiveTime;
        public  int     type;


        public RawRecordThread(String name, int type) {
            super(name);
            this.type = type;
        }

        @Override
        public void run() {
            // A buffer is accepted only when its size equals the channel buffer size; the read
            // buffer itself is sized to the maximum.
            int rawBufNeedSizeClone = EncodeProcessor.getConfig(this.type).getChannelBufferBytes();
            int rawReadBufMaxSizeClone = EncodeProcessor.getConfig(this.type).getBufferBytes();
            byte[] rawReadBuf = new byte[rawReadBufMaxSizeClone];
            int inputReadResult;
            this.muted = false;
            // Nanosecond baseline taken from the first timestamp after a lock wait; buffers within
            // 150 ms of it are dropped.
            long lastAudioTimestamp = 0;
            lastActiveTime = 0;


            boolean formatNotMatch = false;
            MirrorLogger.info3("RawRecordThread", "RawRecordThread run");
            long time;
            boolean reset = true;
            // Starts true, so the first pass with the ready flag clear reports playing once.
            boolean mLastMutedRecord = reset;

            notifyRecordState(false, this.type);

            while (!this.isInterrupted()) {
                try {
                    boolean hasFormatChanged = false;
                    // A null or non-recording record makes this pass do nothing, and the loop
                    // tries again at once.
                    MiDynamicAudioRecord record = RecordManager.getRecord(this.type);
                    if (record != null && AudioDataUtils.isRecording(record)) {
                            time = System.currentTimeMillis();
                            synchronized (EncodeProcessor.recordLocks.get(this.type)) {
                                // Waits only when the ready flag is set and the last change is at
                                // least 1500 ms old; a change 1200 ms ago lets this pass read as
                                // usual.
                                if ((Boolean) EncodeProcessor.recordReadyFlags.get(this.type) && time - (Long) EncodeProcessor.recordChangeTimes.get(this.type) >= 1500) {
                                    MirrorLogger.debug3("RawRecordThread", "wait audio record lock");
                                    this.muted = true;
                                    long finalLastAudioTimestamp = (timestamp.nanoTime / 1000000);
                                    if (RecordCallbackManager.getListener(type) != null) {
                                        Mirror.runOnMainThread(() -> {
                                            if (RecordCallbackManager.getListener(this.type) != null) {
                                                RecordCallbackManager.getState(this.type).update(finalLastAudioTimestamp, true);
                                                RecordCallbackManager.getListener(this.type).onStateUpdate(RecordCallbackManager.getState(this.type));
                                            }
                                        });
                                    }
                                    try {
                                        notifyRecordState(false, this.type);

                                        // Releases the lock until another thread notifies it; an
                                        // interrupt here ends the loop through the catch below.
                                        EncodeProcessor.recordLocks.get(this.type).wait();
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                        MirrorLogger.info3("RawRecordThread", "interrupt when wait");
                                        break;
                                    }
                                    MirrorLogger.debug3("RawRecordThread", "wait audio record lock done");
                                    // After waking, a stopped record or a pending interrupt ends
                                    // the thread instead of reading again.
                                    if (!AudioDataUtils.isRecording(record) || this.isInterrupted()) {
                                        MirrorLogger.info3("RawRecordThread", "stop audio record, state:" + record.getRecordingState() + "isInterrupted" + this.isInterrupted());
                                        break;
                                    }
                                    // Makes the timestamp taken after the next read the new skip
                                    // baseline, and re-arms the playing report.
                                    hasFormatChanged = true;
                                    mLastMutedRecord = reset;
                                }  else if (!(Boolean) EncodeProcessor.recordReadyFlags.get(this.type) && mLastMutedRecord ) {
                                    // The flag is false here, so playing is reported once until
                                    // the next wait re-arms mLastMutedRecord.
                                    mLastMutedRecord = (Boolean) EncodeProcessor.recordReadyFlags.get(this.type);
                                    notifyRecordState(true, this.type);
                                }
                            }

                            long seconds = 0;
                            MiDynamicFormat format = null;

                        // format 变化时格式不能读取 没有 format 记录
                        if (EncodeProcessor.getConfig(this.type) != null &&  !AudioRecorderManager.isDynamicChannel) {
                            format = record.readTime(rawReadBuf, EncodeProcessor.getConfig(this.type).bufferDurationMs);
                            if (hasFormatChanged) {
                                record.getTimestamp(this.timestamp, 0);
                                lastAudioTimestamp = timestamp.nanoTime;
                            }
                        }


                        inputReadResult = format != null ? format.getSize() : 0;
                        // Rejects a null format, a size above the buffer, a non-stereo mask or any
                        // size other than the channel buffer size; formatNotMatch logs only the
                        // first rejection of a run, and the branch below logs once when data
                        // matches again.
                        if (format == null || inputReadResult > rawReadBufMaxSizeClone ||
                            format.getChannelMask() != AudioFormat.CHANNEL_IN_STEREO  ||
                                inputReadResult != rawBufNeedSizeClone) {
                            if (!formatNotMatch) {
                                String fomatLLog = "format not match! formatNull:" + (format == null) +
                                        ", readChannelMask:" + (format != null ? AudioEncodeConfig.describeChannelMask(format.getChannelMask()) : "null") +
                                        ", needMask:" + AudioEncodeConfig.describeChannelMask(AudioFormat.CHANNEL_IN_STEREO) +
                                        ", inputReadResult:" + inputReadResult + ", mBufNeedSize:" + rawBufNeedSizeClone +
                                        ", readBuf.length:" + rawReadBuf.length + ", mBufMaxSize:" + rawReadBufMaxSizeClone;
                                MirrorLogger.warn3("RawRecordThread", fomatLLog);
                                formatNotMatch = true;
                            }
                            continue;
                        }
                        byte[] eventReadBuf = new byte[inputReadResult];
                        System.arraycopy(rawReadBuf, 0, eventReadBuf, 0, inputReadResult);

                        if (formatNotMatch) {
                            String fomatLLog = "format was match. readChannelMask:" + AudioEncodeConfig.describeChannelMask(format.getChannelMask()) +
                                    ", readMute:" + AudioDataUtils.isSilent(eventReadBuf) +
                                    ", inputReadResult:" + inputReadResult + ", mBufNeedSize:" + rawBufNeedSizeClone +
                                    ", readBuf.length:" + rawReadBuf.length + ", mBufMaxSize:" + rawReadBufMaxSizeClone;
                            MirrorLogger.warn3("RawRecordThread", fomatLLog);
                            formatNotMatch = false;
                        }

                        seconds = System.currentTimeMillis();

                        // Time from before the lock check to after the read; anything over 60 ms
                        // is logged as a slow read.
                        long delta = seconds - time;

                        if (delta > 60) {
                            MirrorLogger.error3("AUDIO_SLOW_READ", "delta time: " + delta);
                        }

                        if (inputReadResult <= 0 || !AudioDataUtils.isRecording(record) || isInterrupted()) {
                            continue;
                        }

                        record.getTimestamp(this.timestamp, 0);
                        boolean isSilent = AudioDataUtils.isSilent(eventReadBuf);
                        long newAudioTimestamp = timestamp.nanoTime / 1000000;
                        time = System.currentTimeMillis();


                        boolean prevMuted = this.muted;
                        if (isSilent) {
                            // lastActiveTime starts at 0, so a silent first buffer exceeds any
                            // threshold below the current epoch milliseconds and mutes at once;
                            // after sound, silence mutes only once muteTsThreshold ms pass without
                            // it.
                            if (time - this.lastActiveTime > EncodeProcessor.getConfig(this.type).muteTsThreshold) {
                                this.muted = true;
                            }
                        } else {
                            this.lastActiveTime = time;
                            this.muted = false;
                        }


                        long lastAudioTimestampClone = newAudioTimestamp;
                        // Only a change of muted is posted; the listener is looked up again on the
                        // main thread because it may be removed after posting.
                        if (prevMuted != muted && RecordCallbackManager.getListener(type) != null) {
                            Mirror.runOnMainThread(() -> {
                                if (RecordCallbackManager.getListener(this.type) != null) {
                                    RecordCallbackManager.getState(this.type).update(lastAudioTimestampClone, this.muted);
                                    RecordCallbackManager.getListener(this.type).onStateUpdate(RecordCallbackManager.getState(this.type));
                                }
                            });
                        }

                        // While callbacks are enabled for this type, data is read and tracked but
                        // not written.
                        if ((boolean) RecordManager.callbackEnabled.get(this.type)) {
                            continue;
                        }
                        // Muted buffers are written only when the config asks for mute to be
                        // encoded.
                        if (muted && !EncodeProcessor.getConfig(this.type).encodeMute) {
                            continue;
                        }

                        // Skip data within 150 ms of the timestamp taken after the lock wait
                        long diff = timestamp.nanoTime - lastAudioTimestamp;
                        // 150000000 ns is 150 ms: a buffer stamped 100 ms after the baseline is
                        // dropped, and one at 200 ms is written.
                        if (diff <= 150000000L) {
                            continue;
                        }


                        AudioSourceManager.writeAudio(eventReadBuf, timestamp.nanoTime / 1000, this.type);

                    }
                } catch (Exception ex) {
                    // Any exception ends the thread rather than retrying; the exit path still
                    // reports not playing.
                    MirrorLogger.error2("RawRecordThread", "RawRecordThread error", ex);
                    break;
                }
            }
            MirrorLogger.info3("RawRecordThread", "RawRecordThread exit");
            notifyRecordState(false, this.type);
        }

        @Override
        public String toString() {
            return "MonitorRaw: " + "type = " + this.type + " , " + "hashCode = " + "【" + hashCode() + "】";
        }
    }
}
