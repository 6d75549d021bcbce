/*
 * Wraps an Android MediaCodec encoder in asynchronous mode and runs every lifecycle step (prepare,
 * start, stop, release, reset, quit) as a message on one HandlerThread, so codec state changes
 * happen one at a time. Codec callbacks arrive on that same thread and are passed on to separate
 * input and output handler threads, which call the caller's EncoderCallback. After a stop the
 * codec keeps running and flushPending parks buffer indexes, which a later start replays. For
 * audio types 2 and 8, an AudioPlaybackCallback watches active playback and flips per-record pause
 * flags in EncodeProcessor under a per-record lock. Type 2 never creates a codec. Callers set
 * configure, setMediaFormat and setCallback, then call prepare, start/stop and release.
 */
package audio.encode;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import app.audio.channel.AudioAppListCache;
import app.audio3.CarMediaAudioChannel;
import app.audio3.NavigationAudioChannel;
import app.mirror.util.SystemUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import mirror.display.DisplayConfig;

public abstract class BaseHardEncoder {
    /*Constant*/
    private static final int MSG_PREPARE = 1;
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_RELEASE = 4;
    private static final int MSG_FLUSH_BUFFER = 5;
    private static final int MSG_UPDATE_BUFFER_SIZE = 6;
    private static final int MSG_REQUEST_I_FRAME = 7;
    private static final int MSG_SET_PARAMETERS = 8;
    private static final int MSG_QUIT = 9;
    private static final int MSG_CREATE_ENCODER = 10;
    private static final int MSG_END_ENCODER = 11;
    private static final int MSG_RESET_ENCODER = 12;
    /*Constant end*/

    public volatile Surface inputSurface;
    public volatile SurfaceTexture surfaceTexture;
    public volatile Surface encoderSurface;
    /**
     * Created in doPrepare and replaced or reset in doStart and doResetEncoder. It stays null for
     * audio type 2, and doRelease sets it back to null.
     */
    public MediaCodec codec;
    public String codecName;
    public MediaFormat mediaFormat;
    /**
     * Created lazily by the first prepare, start or reset that needs it, then reused to look up an
     * encoder for mediaFormat.
     */
    public MediaCodecList codecList;
    /**
     * Set by setMediaFormat and cleared by prepare, start and reset. When it is true at start
     * time, the codec is reset or recreated with the new format.
     */
    public boolean mediaFormatUpdated;
    /**
     * When true, stop sends drop-input-frames 1 and a later start sends 0 to resume, instead of
     * relying only on parking buffers.
     */
    public boolean suspended;
    public boolean prepared;
    public boolean useSurfaceTexture = false;
    public boolean started;
    /**
     * Set by doStop while the codec keeps executing. While it is true, codec callbacks are parked
     * instead of forwarded, and the next doStart resumes rather than calling codec.start again,
     * which would fail on an executing codec.
     */
    public boolean flushPending;

    /**
     * Touched only on the encoder thread (codec callbacks, flushBuffers, reset and start), which
     * is why plain collections are used. The TreeSet keeps indexes ascending and merges
     * duplicates. The TreeMap keeps the last BufferInfo given for each index.
     */
    public final Set pendingInputIndexes = new TreeSet<>();
    public final Map pendingOutputBuffers = new TreeMap<>();

    /**
     * Created by prepare and set to null by onQuit, both under lock. Every public lifecycle call
     * is a no-op message send while it is null.
     */
    public EncoderHandler encoderHandler;
    /**
     * Rebuilt on each full prepare, each on its own thread. Errors and format changes also go
     * through inputHandler, so they stay in order with input notifications.
     */
    public CallbackHandler inputHandler;
    public CallbackHandler outputHandler;
    public HandlerThread prepareThread;
    public HandlerThread inputThread;
    public HandlerThread outputThread;
    public EncoderCallback callback;
    public final Object lock = new Object();
    /**
     * Written under lock by start and stop. Playback updates are ignored while it is false.
     */
    public boolean running = false;

    /**
     * Set by configure. Together with encType this picks which paths prepare, start, stop and
     * release take.
     */
    public boolean isAudio = false;
    // 2 and 8 are the audio buffer types handled with playback monitoring
    public int encType = 1;
    /**
     * Cleared only by doRelease. Once it is true, every video output buffer is forwarded.
     */
    public boolean gotKeyFrame = false;
    /**
     * When true, updatePauseState only counts players that match the channel of audioRecordId.
     */
    public boolean playbackFilterEnabled = false;// 是否播放过滤
    /**
     * Key into EncodeProcessor.recordLocks, recordReadyFlags and recordChangeTimes. Those maps
     * must hold an entry for it, or the unboxing and synchronized calls throw.
     */
    public volatile int audioRecordId = 1;            // 对应声音类型

    // no listener is ever attached, so this always yields null
    public static EncoderListener getListener(BaseHardEncoder baseHardEncoder) {
        return null;
    }

    // true only while the codec is running, guards buffer access
    public AtomicBoolean codecActive = new AtomicBoolean(false);

    /**
     * A delayed task posted by doStart on newer API levels. start, stop and release each remove it
     * if it is still queued, and it clears itself when it runs.
     */
    public Runnable startTimeoutTask;


    public BaseHardEncoder(boolean playbackFilterEnabled){
        this.playbackFilterEnabled = playbackFilterEnabled;
    }

    /**
     * Registered with the EncoderHandler as its handler, so every callback here runs on the
     * encoder thread, in order with lifecycle messages.
     */
    public final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // While stopped, the index is kept for flushBuffers instead of reaching the callback.
            if (flushPending) {
                pendingInputIndexes.add(index);
            } else {
                // Checks the field rather than the parameter, so callbacks that arrive after
                // doRelease set codec to null are dropped.
                if (BaseHardEncoder.this.codec != null) {
                    BaseHardEncoder.this.inputHandler.notifyInputBufferAvailable(BaseHardEncoder.this, codec, index);
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Parked outputs skip the key-frame check below. flushBuffers later hands them
            // straight to the callback.
            if (flushPending) {
                pendingOutputBuffers.put(index, info);
            } else {
                if (BaseHardEncoder.this.codec != null) {
                    // video output is dropped until codec config or a key frame arrives
                    if (!isAudio && !gotKeyFrame) {
                        MirrorLogger.debug3(getTag(), "frametype:" + info.flags);
                        // Worked example: a first buffer with flags 0 returns without being
                        // forwarded, while one with flags 2 (codec config) or 1 (key frame) sets
                        // gotKeyFrame, so it and every later buffer are forwarded.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                            gotKeyFrame = true;
                        } else {
                            return;
                        }
                    }
                    BaseHardEncoder.this.outputHandler.notifyOutputBufferAvailable(BaseHardEncoder.this, index, info);
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException exception) {
            // Errors are posted to the input thread, which then calls the callback's onError.
            BaseHardEncoder.this.inputHandler.notifyError(BaseHardEncoder.this, exception);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            BaseHardEncoder.this.inputHandler.notifyFormatChanged(BaseHardEncoder.this, format);
        }
    };
    /**
     * Obtained once at construction from the app context. It is used to register the playback
     * callback and to read the current playback configurations.
     */
    public AudioManager audioManager = (AudioManager) Mirror.getApp().getSystemService(Context.AUDIO_SERVICE);
    public abstract String getTag();

    /**
     * Runs on prepareThread's looper. All do* methods and flushBuffers rely on running here, in
     * queue order, with the codec callbacks.
     */
    public class EncoderHandler extends Handler {
        public EncoderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            MirrorLogger.debug3(getTag() + "@" + hashCode(), "handleMessage-" + msg.what);
            try {
                // An exception from any step is caught and passed to callback.onError on this
                // thread, so the looper keeps handling later messages.
                switch (msg.what) {
                    case MSG_PREPARE:
                        doPrepare();
                        break;
                    case MSG_REQUEST_I_FRAME:
                        // For a frame request, obj carries a DisplayConfig and arg1 equal to 1
                        // means force.
                        if (msg.obj != null) {
                            onInputFrame((DisplayConfig) msg.obj, msg.arg1 == 1);
                        }
                        break;
                    case MSG_FLUSH_BUFFER:
                        flushBuffers();
                        break;
                    case MSG_UPDATE_BUFFER_SIZE:
                        updateBufferSize();
                        break;
                    case MSG_SET_PARAMETERS:
                        if (msg.obj != null) {
                            setEncoderParameters((Bundle) msg.obj);
                        }
                        break;
                    case MSG_START:
                        doStart();
                        break;
                    case MSG_STOP:
                        doStop();
                        break;
                    case MSG_RELEASE:
                        doRelease();
                        break;
                    case MSG_CREATE_ENCODER:
                        doPrepare();
                        doStart();
                        break;
                    // doQuit inside END_ENCODER still keeps the looper alive if a CREATE_ENCODER
                    // message is already queued.
                    case MSG_END_ENCODER:
                        doStop();
                        doRelease();
                        doQuit();
                        break;
                    case MSG_QUIT:
                        doQuit();
                        break;
                    case MSG_RESET_ENCODER:
                        doResetEncoder();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                callback.onError(BaseHardEncoder.this, e);
            }
        }

        /**
         * Returns at once if already prepared. Otherwise it creates the input and output threads
         * and the codec, then configures it for encoding. prepared is set only after every step
         * succeeds.
         */
        public final void doPrepare() throws IOException {
            MirrorLogger.debug3(getTag(), "do prepare");
            if (prepared) return;
            // The playback callback is given encoderHandler, so playback changes are handled on
            // the encoder thread. Type 2 is marked prepared here without creating threads or a
            // codec.
            if(isAudio && ( encType == 2 || encType == 8)) {
                audioManager.registerAudioPlaybackCallback(playbackCallback, encoderHandler);
                MirrorLogger.debug3(getTag(), "registerAudioPlaybackCallback,then check");
                if (encType == 2) {
                    suspended = false;
                    mediaFormatUpdated = false;
                    prepared = true;
                    onPrepared();
                    return;
                }
            }
            String name = isAudio ? "inencoder" + "_auido" : "inencoder" + "_video";
            // Priority -20 is the most urgent Linux nice value, used for both callback threads.
            inputThread = new HandlerThread(name, -20);
            inputThread.start();
            inputHandler = new CallbackHandler(inputThread.getLooper(), callback);

            String outname= isAudio ? "outencoder" + "_auido" : "outencoder" + "_video";

            outputThread = new HandlerThread(outname, -20);
            outputThread.start();
            outputHandler = new CallbackHandler(outputThread.getLooper(), callback);

            try {
                if (codecList == null) {
                    codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                }
                // If no encoder in the list matches mediaFormat, codecName is null and the codec
                // is created from the format's MIME type instead.
                codecName = codecList.findEncoderForFormat(mediaFormat);
                if (codecName != null) {
                    codec = MediaCodec.createByCodecName(codecName);
                    MirrorLogger.debug3(getTag(), "createByCodecName: " + codecName);
                } else {
                    codec = MediaCodec.createEncoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                    codecName = codec.getCodecInfo().getName();
                    MirrorLogger.debug3(getTag(), "createByType: " + codecName);
                }

                // setCallback must come before configure for the codec to run in asynchronous mode.
                // setCallback refuses to change the callback once a codec exists.
                if (callback != null) {
                    // Without a callback the codec is configured in synchronous mode and no buffer
                    // notifications reach this class.
                    codec.setCallback(codecCallback, this);
                }
                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IOException | RuntimeException e) {
                // On failure, the threads and codec are torn down and type 8 unregisters its
                // playback callback. prepared stays false, so a later MSG_PREPARE can try again,
                // and the rethrown exception reaches callback.onError through handleMessage.
                inputThread.quitSafely();
                outputThread.quitSafely();
                inputThread = null;
                outputThread = null;
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                if (isAudio && encType == 8) {
                    audioManager.unregisterAudioPlaybackCallback(playbackCallback);
                }
                throw e;
            }
            getListener(BaseHardEncoder.this);

            suspended = false;
            mediaFormatUpdated = false;
            prepared = true;
            onPrepared();
        }

        /**
         * Does nothing if not prepared. It throws IllegalStateException while still started, so a
         * stop has to be handled before release succeeds.
         */
        public final void doRelease() {
            if (!prepared) {
                return;
            }
            MirrorLogger.debug3(getTag(), "do release");
            // Cleared before the codec is released, so the buffer accessors called from the
            // callback threads stop touching it.
            codecActive.compareAndSet(true,false);
            if (started) {
                throw new IllegalStateException("not started");
            }
            // Type 2 owns no codec or threads, so it only resets flags, calls onReleased and
            // unregisters the playback callback.
            if(isAudio && encType == 2) {
                prepared = false;
                flushPending = false;
                onReleased();
                audioManager.unregisterAudioPlaybackCallback(playbackCallback);
                MirrorLogger.debug3(getTag(), "unregisterAudioPlaybackCallback");
                return;
            }
            // quitSafely lets notifications already queued run. By then codecActive is false, so
            // buffer accessors they call return null or do nothing.
            inputThread.quitSafely();
            outputThread.quitSafely();
            if (encoderSurface != null) {
                encoderSurface.release();
                encoderSurface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (codec != null) {
                codec.release();
                MirrorLogger.info3(getTag(), "encoder release done");
                codec = null;
            }

            inputThread = null;
            outputThread = null;
            prepared = false;
            flushPending = false;
            gotKeyFrame = false;

            if(startTimeoutTask != null) {
                removeCallbacks(startTimeoutTask);
            }

            onReleased();
            if(isAudio && encType == 8){
                audioManager.unregisterAudioPlaybackCallback(playbackCallback);
            }
        }

        /**
         * Skipped when a CREATE_ENCODER message is queued, so that message still has a live
         * looper. Otherwise onQuit drops encoderHandler, so the next prepare builds a new thread.
         */
        public final void doQuit() {
            MirrorLogger.debug3(getTag(), "do quit");
            if(hasMessages(MSG_CREATE_ENCODER)) {
                MirrorLogger.info3(getTag(), "has create msg, return");
                return;
            }
            getLooper().quitSafely();
            onQuit();
        }

        /**
         * Acts only while started, for type 8 audio with a new format. Otherwise it logs and
         * returns. It first checks the current playback state, then reuses the codec through reset
         * when the same encoder is found, or releases it and creates another. It then configures,
         * clears parked buffers and starts the codec.
         */
        public final void doResetEncoder() throws IOException{
            MirrorLogger.debug3(getTag(),"do reset Encoder: mMediaFormatUpdated:" + mediaFormatUpdated);
            if (!started) {
                MirrorLogger.error3(getTag(),"not start");
                return;
            }
            if(isAudio && mediaFormatUpdated && encType == 8) {
                // Reads the active playback configurations right now, so the pause flag is correct
                // before the codec restarts.
                updatePauseState(audioManager.getActivePlaybackConfigurations());
            }else{
                MirrorLogger.error3(getTag(),"mIsAudio:"+isAudio+", mMediaFormatUpdated:"+mediaFormatUpdated+", mEnctype:"+encType+" was error");
                return;
            }
            if (codecList == null) {
                codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            }

            String foundCodecName = codecList.findEncoderForFormat(mediaFormat);
            getListener(BaseHardEncoder.this);
            // reset returns the codec to the uninitialized state, so the setCallback and configure
            // below are needed in both branches.
            if (TextUtils.equals(foundCodecName, codecName) && codec != null) {
                codec.reset();
                MirrorLogger.info3(getTag(), "encoder reset done");
            } else {

                if (codec != null) {
                    codec.release();
                    MirrorLogger.info3(getTag(), "encoder release done");
                    codec = null;
                } else {
                    MirrorLogger.warn3(getTag(), "encoder was release");
                }

                if (foundCodecName != null) {
                    codecName = foundCodecName;
                    codec = MediaCodec.createByCodecName(codecName);
                    MirrorLogger.debug3(getTag(), "recreateByCodecName: " + codecName);
                } else {
                    codec = MediaCodec.createEncoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                    codecName = codec.getCodecInfo().getName();
                    MirrorLogger.debug3(getTag(), "recreateByType: " + codecName);
                }

            }

            if (callback != null) {
                codec.setCallback(codecCallback, this);
            }
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            MirrorLogger.info3(getTag(), "encoder configure done. mMediaFormat:" + mediaFormat);

            suspended = false;
            mediaFormatUpdated = false;
            flushPending = false;
            // Buffer indexes from before the reset no longer belong to the codec, so the parked
            // ones are discarded. started and codecActive are left as they were.
            pendingInputIndexes.clear();
            pendingOutputBuffers.clear();
            codec.start();
            onReset();
            MirrorLogger.info3(getTag(),"do reset encoder done");
        }

        /**
         * Does nothing if already started and throws if not prepared. It reconfigures if the
         * format changed, then either starts the codec or resumes one left running by doStop, and
         * finally sets started and calls onStarted.
         */
        public final void doStart() throws IOException {
            MirrorLogger.debug3(getTag(), "do start: mMediaFormatUpdated:" + mediaFormatUpdated + ", surface:"  +inputSurface);
            if (started) {
                MirrorLogger.debug3(getTag(), "already start");
                return;
            }
            if (!prepared) {
                throw new IllegalStateException("not prepared");
            }
            if (isAudio && (encType == 2 || encType == 8)) {
                // Sets the record's flag to true, which updatePauseState treats as paused, with a
                // change time of 0. The record stays paused until updatePauseState sees active
                // playback.
                synchronized (EncodeProcessor.recordLocks.get(audioRecordId)) {
                    EncodeProcessor.recordReadyFlags.put(audioRecordId, true);
                    EncodeProcessor.recordChangeTimes.put(audioRecordId, 0L);
                    MirrorLogger.info3(getTag(), "default pause audio record");
                }
                if (encType == 2) {
                    started = true;
                    onStarted();
                    return;
                }
            }

            // Worked example: prepare, then setMediaFormat, then start makes this true, so the
            // codec is reset or recreated. flushPending is cleared below, so a codec left running
            // by an earlier stop is started fresh rather than resumed.
            if (mediaFormatUpdated) {

                if (codecList == null) {
                    codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                }

                String codecNameTmp = codecList.findEncoderForFormat(mediaFormat);
                getListener(BaseHardEncoder.this);
                if (TextUtils.equals(codecNameTmp, codecName) && codec != null) {
                    codec.reset();
                    MirrorLogger.info3(getTag(), "encoder reset done");
                } else {
                    if (codec != null) {
                        codec.release();
                        MirrorLogger.info3(getTag(), "encoder release done");
                        codec = null;
                    } else {
                        MirrorLogger.warn3(getTag(), "encoder was release");
                    }

                    if (codecNameTmp != null) {
                        codecName = codecNameTmp;
                        codec = MediaCodec.createByCodecName(codecName);
                        MirrorLogger.debug3(getTag(), "recreateByCodecName: " + codecName);
                    } else {
                        codec = MediaCodec.createEncoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                        codecName = codec.getCodecInfo().getName();
                        MirrorLogger.debug3(getTag(), "recreateByType: " + codecName);
                    }

                }

                if (callback != null) {
                    codec.setCallback(codecCallback, this);
                }
                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                MirrorLogger.info3(getTag(), "encoder configure done. mMediaFormat:" + mediaFormat);
                getListener(BaseHardEncoder.this);

                suspended = false;
                mediaFormatUpdated = false;
                flushPending = false;
                pendingInputIndexes.clear();
                pendingOutputBuffers.clear();
            }

            if (startTimeoutTask != null) {
                removeCallbacks(startTimeoutTask);
            }

            if (inputSurface != null) {
                if(Build.VERSION.SDK_INT <= 33 || Mirror.getApp().isFixed()) {
                    getListener(BaseHardEncoder.this);
                    // the listener is never attached, so the surface cannot be handed over
                    throw new NullPointerException();
                } else {
                    // On API levels above 33, when the app is not fixed, a task is posted for 500
                    // ms later. It only clears startTimeoutTask when it runs.
                    startTimeoutTask = ()->{
                        getListener(BaseHardEncoder.this);
                        startTimeoutTask = null;
                    };
                    postDelayed(startTimeoutTask, 500);
                }
            }

            // The codec is still executing from before the stop. When not suspended,
            // MSG_FLUSH_BUFFER is queued behind this message, so it runs after started becomes
            // true and replays the parked buffers.
            if (flushPending) {
                codecActive.compareAndSet(false,true);
                if (suspended) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("drop-input-frames", 0);
                    codec.setParameters(bundle);
                    MirrorLogger.info3(getTag(), "encoder resume done");
                } else {
                    sendEmptyMessage(MSG_FLUSH_BUFFER);
                }
                flushPending = false;
            } else {
                codecActive.compareAndSet(false,true);
                codec.start();
                MirrorLogger.info3(getTag(), "encoder start done");
            }
            started = true;
            onStarted();
        }

        /**
         * Does nothing unless started. The codec is never stopped here. flushPending makes later
         * callbacks park until the next start, and codecActive false makes the buffer accessors
         * idle.
         */
        public final void doStop() {
            MirrorLogger.debug3(getTag(), "do stop");
            if (started) {
                codecActive.compareAndSet(true,false);
                if(isAudio && encType == 2) {
                    flushPending = true;
                    started = false;
                    onStopped();
                    // Setting the flag to false and calling notify wakes one thread waiting on the
                    // record lock.
                    synchronized (EncodeProcessor.recordLocks.get(audioRecordId)) {
                        EncodeProcessor.recordReadyFlags.put(audioRecordId, false);
                        EncodeProcessor.recordLocks.get(audioRecordId).notify();
                        MirrorLogger.info3(getTag(), "notify lock! release audio record");
                    }
                    return;
                }

                // drop-input-frames is the key behind MediaCodec.PARAMETER_KEY_SUSPEND. A value of
                // 1 makes the running encoder drop its input frames until doStart sends 0.
                if (suspended) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("drop-input-frames", 1);
                    codec.setParameters(bundle);
                    MirrorLogger.info3(getTag(), "encoder suspend done");
                }
                flushPending = true;
                started = false;
                if(startTimeoutTask != null) {
                    removeCallbacks(startTimeoutTask);
                }
                onStopped();

                if (isAudio && encType == 8) {
                    synchronized (EncodeProcessor.recordLocks.get(audioRecordId)) {
                        EncodeProcessor.recordReadyFlags.put(audioRecordId, false);
                        EncodeProcessor.recordLocks.get(audioRecordId).notify();
                        MirrorLogger.info3(getTag(), "notify lock! release audio record");
                    }
                }

            }
        }

        /**
         * Runs on the encoder thread and calls the callback directly rather than through the input
         * and output handlers. Indexes are replayed in ascending order, then cleared. If not
         * started, everything stays parked.
         */
        public final void flushBuffers() {
            MirrorLogger.info3(getTag(), "doFlushBuffer");
            if (started) {
                if (!pendingInputIndexes.isEmpty()) {
                    pendingInputIndexes.forEach((index) -> {
                        callback.onInputBufferAvailable(BaseHardEncoder.this, (int) index);
                    });
                    pendingInputIndexes.clear();
                }

                if (!pendingOutputBuffers.isEmpty()) {
                    pendingOutputBuffers.forEach((index, info) -> {
                        callback.onOutputBufferAvailable(BaseHardEncoder.this, (int) index, (MediaCodec.BufferInfo) info);
                    });
                    pendingOutputBuffers.clear();
                }
            }
        }
    }

    /**
     * Implemented by the encoder's user. It is called on the input and output threads, and for
     * flushes and lifecycle errors on the encoder thread.
     */
    public static abstract class EncoderCallback {
        public abstract void onInputBufferAvailable(BaseHardEncoder encoder, int index);

        public abstract void onOutputBufferAvailable(BaseHardEncoder encoder, int index, MediaCodec.BufferInfo info);

        public abstract void onOutputFormatChanged(BaseHardEncoder encoder, MediaFormat format);

        public abstract void onError(BaseHardEncoder encoder, Exception e);
    }

    /**
     * Moves each codec event onto its own looper. callback is read when the message runs, not when
     * it is posted.
     */
    public static class CallbackHandler extends Handler {
        public BaseHardEncoder.EncoderCallback callback;

        public CallbackHandler(Looper looper, BaseHardEncoder.EncoderCallback callback) {
            super(looper);
            this.callback = callback;
        }

        public void notifyInputBufferAvailable(final BaseHardEncoder encoder, MediaCodec codec, final int index) {
            // Message.obtain with a Runnable and sendToTarget queues the runnable on this
            // handler's looper.
            Message.obtain(this, new Runnable() {
                @Override
                public void run() {
                    if (CallbackHandler.this.callback != null) {
                        CallbackHandler.this.callback.onInputBufferAvailable(encoder, index);
                    }

                }
            }).sendToTarget();
        }

        public void notifyOutputBufferAvailable(final BaseHardEncoder encoder, final int index, final MediaCodec.BufferInfo info) {
            Message.obtain(this, new Runnable() {
                @Override
                public void run() {
                    if (CallbackHandler.this.callback != null) {
                        CallbackHandler.this.callback.onOutputBufferAvailable(encoder, index, info);
                    }

                }
            }).sendToTarget();
        }

        public void notifyError(final BaseHardEncoder encoder, final Exception e) {
            Message.obtain(this, () -> {
                if (callback != null) {
                    callback.onError(encoder, e);
                }
            }).sendToTarget();
        }

        public void notifyFormatChanged(final BaseHardEncoder encoder, final MediaFormat format) {
            Message.obtain(this, () -> {
                if (callback != null) {
                    callback.onOutputFormatChanged(encoder, format);
                }

            }).sendToTarget();
        }
    }

    public interface EncoderListener {
    }


    /**
     * Runs on the encoder thread because doPrepare registers it with encoderHandler. The latest
     * list is cached even when not running, but the pause state changes only between start and
     * stop.
     */
    public final AudioManager.AudioPlaybackCallback playbackCallback = new AudioManager.AudioPlaybackCallback() {

        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            MirrorLogger.info3("robin", "onPlaybackConfigChanged <<<<<<<<<<<<<<<<");
            AudioAppListCache.setLatestList(configs);
            if (!running) {
                MirrorLogger.warn3(getTag(), "audio record is not started, ignore onPlaybackConfigChanged");
                return;
            }
            updatePauseState(configs);

        }
    };

    /**
     * Looks for the first player that is started, has a positive client pid and uid, has
     * attributes and passes the optional channel filter. Finding one means not paused. It then
     * brings the record's flag in line under its lock and returns whether the flag changed.
     */
    public boolean updatePauseState(List<AudioPlaybackConfiguration> configs) {
        boolean isPause = true;
        boolean isChanged = false;
        for (AudioPlaybackConfiguration config : configs) {
            int usage;
            String pkg, process;
            int pid = SystemUtils.getAudioPlaybackClientPid(config);
            int uid = SystemUtils.getAudioPlaybackClientUid(config);
            // Configs whose client pid or uid is not positive are never counted as active
            // playback.
            if (pid <= 0 || uid <= 0) {
                continue;
            }
            if(config == null) {
                continue;
            }
            AudioAttributes attr = config.getAudioAttributes();
            if (attr == null) {
                continue;
            }
            usage = attr.getUsage();
            // player state 2 means the player has started
            boolean isActive = SystemUtils.getAudioPlaybackPlayerState(config) == 2;
            if (playbackFilterEnabled) {
                boolean carUsage = CarMediaAudioChannel.isRelevantMediaConfig(pid, uid, usage);
                boolean naviUsage = NavigationAudioChannel.isNavigationUsage(pid, uid, usage);
                // record 1 only follows navigation playback, record 0 only car media playback
                if ((1 == audioRecordId && !naviUsage) ||
                        (0 == audioRecordId && !carUsage)) {
                    continue;
                }
            }
            if (!isActive) {
                continue;
            }
            // The package name is used only in the debug log below.
            process = SystemUtils.getProcessPackageName(Mirror.getApp(), pid);
            if (process == null) {
                pkg = SystemUtils.getAppPackageNameByUid(uid);
            } else {
                pkg = process;
            }

            MirrorLogger.debug3(getTag(), "config: usage:" + usage + ", pkg:" + pkg);
            isPause = false;
            break;
        }

        // Worked example: doStart left the flag true. One active player makes isPause false, so
        // the flag becomes false, one waiter is notified and the method returns true. With no
        // active player and the flag false, the flag becomes true and the current time is stored.
        synchronized (EncodeProcessor.recordLocks.get(audioRecordId)) {
            if (isPause != EncodeProcessor.recordReadyFlags.get(audioRecordId)) {
                if (EncodeProcessor.recordReadyFlags.get(audioRecordId)) {
                    MirrorLogger.debug3(getTag(), "notify lock! need resume audio record");
                    EncodeProcessor.recordReadyFlags.put(audioRecordId, false);
                    EncodeProcessor.recordLocks.get(audioRecordId).notify();
                } else {
                    MirrorLogger.debug3(getTag(), "need pause audio record");
                    EncodeProcessor.recordReadyFlags.put(audioRecordId, true);
                    EncodeProcessor.recordChangeTimes.put(audioRecordId, System.currentTimeMillis());
                }
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Makes the texture's default buffer size match the format's width and height. It does nothing
     * unless useSurfaceTexture is set and a texture exists.
     */
    public void updateBufferSize() {
        if (useSurfaceTexture && surfaceTexture != null) {
            int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            surfaceTexture.setDefaultBufferSize(width, height);
            MirrorLogger.info3(getTag(), "SurfaceTexture size: " + width + "x" + height);
        }
    }
    /**
     * Hook for a frame request from MSG_REQUEST_I_FRAME. It does nothing by default.
     */
    public void onInputFrame(DisplayConfig config, boolean force) {
    }

    /**
     * Passes the bundle straight to the codec. It does nothing when no codec exists.
     */
    public void setEncoderParameters(Bundle bundle) {
        if (codec != null) {
            codec.setParameters(bundle);
        }
    }

    /**
     * Returns null when there is no codec, when codecActive is false or when the codec throws, so
     * callers must check for null.
     */
    public final ByteBuffer getInputBuffer(int index) {
        try {
            if(codec != null && codecActive.get()){
                return codec.getInputBuffer(index);
            }
        }catch (Exception e){
            MirrorLogger.error2(getTag(),"getInputBuffer",e);
            return null;
        }

        return null;
    }

    public final ByteBuffer getOutputBuffer(int index) {
        try {
            if(codec != null && codecActive.get() ){
                return codec.getOutputBuffer(index);
            }
        }catch (Exception e){
            MirrorLogger.error2(getTag(),"getOutputBuffer",e);
            return null;
        }

        return null;
    }

    /**
     * Exceptions are logged with every argument and not rethrown.
     */
    public final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        try {
            if(codec != null && codecActive.get()){
                codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            }
        }catch (Exception e){
            MirrorLogger.error3(getTag(),"queueInputBuffer:"+e+"index:"+index +
                    ", offset:" + offset +", size:"+ size + ", pstTs" +
                    presentationTimeUs + ", flags" + flags);
        }

    }

    /**
     * Releases without rendering. It does nothing when the codec is absent or inactive.
     */
    public final void releaseOutputBuffer(int index){
        try {
            if(codec != null && codecActive.get()){
                codec.releaseOutputBuffer(index,false);
            }
        }catch (Exception e){
            MirrorLogger.error2(getTag(),"releaseOutputBuffer",e);
        }

    }

    /**
     * Called on the encoder thread after prepared has been set.
     */
    public abstract void onPrepared();

    public abstract void onReleased();

    /**
     * Holds lock so prepare cannot reuse a handler whose looper has quit. The next prepare creates
     * a new thread and handler.
     */
    public void onQuit() {
        MirrorLogger.debug3(getTag(), "onQuit");
        synchronized (lock) {
            encoderHandler = null;
            if (prepareThread != null) {
                prepareThread.quitSafely();
                prepareThread = null;
            }
        }
    }

    /**
     * Called on the encoder thread after a reset codec has been started again.
     */
    public void onReset() {

    }

    public abstract void onStarted();

    public abstract void onStopped();

    /**
     * This reuses the existing thread and cancels a quit queued by release, so that a quick
     * release followed by prepare keeps the looper alive.
     */
    public void prepare() {
        // On the first call, or after a quit, a new thread and handler are created.
        MirrorLogger.debug3("CarBaseHardEncoder", "prepare");
        synchronized (lock) {
            if(encoderHandler == null) {
                prepareThread = new HandlerThread(getTag(), -20);
                prepareThread.start();
                encoderHandler = new BaseHardEncoder.EncoderHandler(prepareThread.getLooper());
            } else if(encoderHandler.hasMessages(MSG_QUIT)) {
                encoderHandler.removeMessages(MSG_QUIT);
            }
            // Queued behind any pending release, so a release followed by prepare runs in that
            // order on the same looper.
            encoderHandler.sendEmptyMessage(MSG_PREPARE);
        }
    }

    /**
     * Queues release now and quit 200 ms later. A prepare within that window removes the quit.
     */
    public void release() {
        MirrorLogger.debug3(getTag(), "release");
        synchronized (lock) {
            if(encoderHandler != null) {
                encoderHandler.sendEmptyMessage(MSG_RELEASE);
                encoderHandler.sendEmptyMessageDelayed(MSG_QUIT, 200);
            }
        }
    }

    /**
     * Queues MSG_RESET_ENCODER, which only acts for started type 8 audio with a new format.
     */
    public void resetAudioEncoder() {
        MirrorLogger.debug3(getTag(), "resetAudioEncoder");
        synchronized (lock) {
            if(encoderHandler != null) {
                encoderHandler.sendEmptyMessage(MSG_RESET_ENCODER);
            }
        }
    }

    /**
     * Must be called before prepare. Once a codec exists it throws, and a null callback at prepare
     * time leaves the codec without async callbacks.
     */
    public void setCallback(EncoderCallback callback) {
        if (codec != null) {
            throw new IllegalStateException("mEncoder is not null");
        } else {
            this.callback = callback;
        }
    }

    /**
     * Must be called before prepare, because doPrepare reads isAudio and encType to choose its
     * path.
     */
    public void configure(boolean isAudio, int encType) {
        this.isAudio = isAudio;
        this.encType = encType;
        MirrorLogger.debug3(getTag(), "isAudio:" + isAudio + " encType:" + encType);
    }

    public void setMediaFormat(MediaFormat format) {
        // Copies the format, so later changes to the caller's object do not reach the encoder. The
        // new format takes effect on the next doStart or doResetEncoder.
        mediaFormat = new MediaFormat(format);
        mediaFormatUpdated = true;
    }
    public void start(){
        MirrorLogger.debug3(getTag(),"start");
        synchronized (lock) {
            // running is set before MSG_START is queued, so playback changes count from this call
            // on.
            running = true;
            if(encoderHandler != null) {
                encoderHandler.sendEmptyMessage(MSG_START);
            }
        }
    }

    public void stop(){
        MirrorLogger.debug3(getTag(),"stop");
        synchronized (lock){
            // running is cleared at once, so playback updates are ignored even before MSG_STOP is
            // handled.
            running = false;
            if(encoderHandler !=null){
                encoderHandler.sendEmptyMessage(MSG_STOP);
            }
        }
    }

}
