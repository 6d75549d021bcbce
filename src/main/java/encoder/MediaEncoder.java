/*
 * Wraps one Android MediaCodec encoder behind a single worker HandlerThread. The public lifecycle
 * and parameter methods only post messages, and EncoderHandler runs the codec work on that thread
 * in arrival order. Codec callbacks also arrive on the worker thread. While paused, buffer indices
 * are parked in the pending collections; otherwise they go through two extra handler threads to
 * the EncoderCallback, and video output is held back until a config or key frame appears. An audio
 * instance with encoderType 2 creates no codec and instead watches audio playback, toggling
 * audioPaused under audioLock. Subclasses supply getTag and may override the lifecycle hooks and
 * applyMediaFormat.
 */
package encoder;

import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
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

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import app.audio.MediaAudioChannel;
import app.audio.NavigationAudioChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.mirror.util.SystemUtils;

import mirror.display.DisplayConfig;

public abstract class  MediaEncoder {
    // Encoder状态
    public EncoderHandler workHandler;
    /**
     * Set at the end of doStart and cleared by doStop. doStart returns early while it is set, and
     * doRelease throws while it is set.
     */
    public boolean started;
    /**
     * Set once doPrepare has configured the codec, or has registered the playback callback for
     * audio type 2. Only doRelease clears it, so a repeated MSG_PREPARE does nothing.
     */
    public boolean prepared;
    /**
     * Set by doStop. The codec callbacks read it to park buffers instead of dispatching them, and
     * doStart reads it to resume instead of calling codec.start().
     */
    public boolean paused;
    /**
     * Written under lock on the caller's thread before the start or stop message is handled. The
     * playback callback ignores all changes while it is false.
     */
    public boolean recording = false;
    /**
     * Cleared by doRelease. While it is false, video output buffers without a codec-config or
     * key-frame flag are dropped.
     */
    public boolean validFirstFrame = false;
    /**
     * Set after the first sync-frame request made from the drop path, so later dropped frames do
     * not post further requests.
     */
    public boolean idrRequested = false;
    /**
     * Together with encoderType 2, selects the playback-monitoring path in doPrepare, doStart,
     * doStop and doRelease instead of the codec.
     */
    public boolean audio = false;
    /**
     * Compared only against 2 in this class; any other value takes the codec path.
     */
    public int encoderType = 1;
    /**
     * A TreeSet, so parked input indices replay in ascending order and a repeated index is kept
     * once.
     */
    public final Set<Integer> pendingInputBuffers = new TreeSet<>();
    /**
     * Keyed by buffer index, so output buffers replay in index order. A second BufferInfo for the
     * same index replaces the first.
     */
    public final Map<Integer, MediaCodec.BufferInfo> pendingOutputBuffers = new TreeMap<>();

    // 线程同步
    public final Object lock = new Object();
    /**
     * Owns the looper behind workHandler. Both are created together under lock and cleared
     * together in onQuit.
     */
    public HandlerThread workThread;

    // surface
    public boolean inputSurfaceReady;
    /**
     * The delayed surface notification posted by doStart. doStart, doStop and doRelease remove it
     * so a stale one does not fire, and it nulls itself after running.
     */
    public Runnable pendingRunnable;
    /**
     * Created by codec.createInputSurface between configure and start. doStart releases and
     * replaces it after each reconfiguration.
     */
    public volatile Surface inputSurface;

    /**
     * When true and no texture was supplied, doPrepare creates a SurfaceTexture sized from
     * mediaFormat. doStart passes its surface to the listener on reconfiguration.
     */
    public boolean useSurfaceTexture = false;
    /**
     * Its default buffer size follows the width and height in mediaFormat, both here and in
     * updateTextureSize. doRelease releases it even when it was supplied through setSurfaceConfig.
     */
    public volatile SurfaceTexture surfaceTexture;
    /**
     * Wraps surfaceTexture. Offered to the listener only while isValid() reports true.
     */
    public volatile Surface textureSurface;

    /**
     * Set by setMediaFormat and cleared whenever a configure with the current format has
     * completed. When doStart sees it set, it resets or recreates the codec before starting.
     */
    public boolean mediaFormatUpdated;
    /**
     * Must be set before prepare, because doPrepare and updateTextureSize read it without a null
     * check.
     */
    public MediaFormat mediaFormat;

    /**
     * Built in doPrepare on separate threads. Input buffers, errors and format changes go through
     * inputHandler, and output buffers go through outputHandler.
     */
    public CallbackHandler inputHandler, outputHandler;
    /**
     * Started in doPrepare and quit in doRelease, or in the failure path of doPrepare.
     */
    public HandlerThread inputThread, outputThread;

    /**
     * Built on first use and kept for later encoder lookups.
     */
    public MediaCodecList codecList;
    /**
     * The name of the running codec. doStart compares it with the encoder found for a new format
     * to choose between reset and recreation.
     */
    public String codecName;

    /**
     * Null before doPrepare and after doRelease. The buffer helpers check it so late calls do
     * nothing.
     */
    public MediaCodec codec;
    /**
     * Captured by value in the CallbackHandlers when doPrepare runs, which is why setCallback
     * refuses once a codec exists.
     */
    public EncoderCallback callback;
    /**
     * Receives the encoder's input surface, and possibly textureSurface, from the worker thread.
     * It may be called several times with different surfaces.
     */
    public SurfaceListener surfaceListener;

    // 用于音频会话监听
    public AudioManager audioManager = (AudioManager) Mirror.getApp().getSystemService("audio");

    /**
     * The flag only sets filterByUsage, which limits which players the playback callback reacts
     * to.
     */
    public MediaEncoder(boolean audioUsage) {
        filterByUsage = audioUsage;
    }

    /**
     * Throws once the codec exists, because the codec callback and the CallbackHandlers have
     * already taken the earlier value.
     */
    public void setCallback(EncoderCallback callback) {
        if (codec != null) {
            throw new IllegalStateException("mEncoder is not null");
        }

        this.callback = callback;
    }
    public void setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    /**
     * Takes effect at the next doPrepare or doStart. A texture supplied here stops doPrepare from
     * creating its own.
     */
    public void setSurfaceConfig(boolean use, SurfaceTexture surfaceTexture, Surface surface) {
        useSurfaceTexture = use;
        this.surfaceTexture = surfaceTexture;
        this.textureSurface = surface;
    }
    /**
     * Must be called before prepare, since doPrepare picks its path from these two values.
     */
    public void setEncoderType(boolean audio, int encType) {
        this.audio = audio;
        this.encoderType = encType;
        MirrorLogger.debug3(getTag(), "isAudio:" + this.audio
                + " encType:" + this.encoderType);
    }

    /**
     * Stores a fresh MediaFormat built from the argument and marks it updated. Nothing is posted:
     * the next doStart on the worker thread applies it.
     */
    public void setMediaFormat(MediaFormat format) {
        this.mediaFormat = new MediaFormat(format);
        this.mediaFormatUpdated = true;
    }

    /**
     * Builds the worker thread lazily. It cancels a MSG_QUIT still queued from release, so a
     * create within the 200 ms after release reuses the same thread.
     */
    public void create() {
        MirrorLogger.debug3(getTag(), "create");
        synchronized (lock) {
            if (workHandler == null) {
                workThread = new HandlerThread(getTag(), -20);
                workThread.start();
                workHandler = new EncoderHandler(workThread.getLooper());
            } else {
                if (workHandler.hasMessages(EncoderHandler.MSG_QUIT)) {
                    workHandler.removeMessages(EncoderHandler.MSG_QUIT);
                }
            }
            // MSG_CREATE runs doPrepare and then doStart in one message.
            workHandler.sendEmptyMessage(EncoderHandler.MSG_CREATE);
        }
    }

    /**
     * Same thread setup as create, but only prepares. start must follow to begin encoding.
     */
    public void prepare() {
        MirrorLogger.debug3(getTag(), "prepare");
        synchronized (lock) {
            if (workHandler == null) {
                workThread = new HandlerThread(getTag(), -20);
                workThread.start();
                workHandler = new EncoderHandler(workThread.getLooper());
            } else {
                if (workHandler.hasMessages(EncoderHandler.MSG_QUIT)) {
                    workHandler.removeMessages(EncoderHandler.MSG_QUIT);
                }
            }
            workHandler.sendEmptyMessage(EncoderHandler.MSG_PREPARE);
        }
    }

    /**
     * Sets recording even when no worker exists yet, so the playback callback is enabled as soon
     * as a handler is running.
     */
    public void start() {
        MirrorLogger.debug3(getTag(), "start");
        synchronized (lock) {
            recording = true;
            if (workHandler != null) {
                workHandler.sendEmptyMessage(EncoderHandler.MSG_START);
            }
        }
    }

    /**
     * Clears recording first, so playback changes that arrive before MSG_STOP is handled are
     * ignored.
     */
    public void stop() {
        MirrorLogger.debug3(getTag(), "stop");
        synchronized (lock) {
            recording = false;
            if (workHandler != null) {
                workHandler.sendEmptyMessage(EncoderHandler.MSG_STOP);
            }
        }
    }

    /**
     * Posts one message that stops, releases and quits in that order on the worker thread.
     */
    public void destroy() {
        MirrorLogger.debug3(getTag(), "destroy");
        synchronized (lock) {
            if (workHandler != null) {
                workHandler.sendEmptyMessage(EncoderHandler.MSG_DESTROY);
            }
        }
    }

    /**
     * The quit is delayed by 200 ms so that a create or prepare in that window can remove it and
     * keep the thread.
     */
    public void release() {
        MirrorLogger.debug3(getTag(), "release");
        synchronized (lock) {
            if (workHandler != null) {
                workHandler.sendEmptyMessage(EncoderHandler.MSG_RELEASE);
                workHandler.sendEmptyMessageDelayed(EncoderHandler.MSG_QUIT, 200L);
            }
        }
    }

    /**
     * Posts a Bundle asking for a sync frame. The worker passes it to codec.setParameters through
     * applyParameters.
     */
    public void requestIdr() {
        MirrorLogger.info3(getTag(), "requestMediacodecIDR");
        if (workHandler != null) {
            Message msg = workHandler.obtainMessage();
            msg.what = EncoderHandler.MSG_SET_PARAMETERS;
            Bundle bundle = new Bundle();
            bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            msg.obj = bundle;
            workHandler.sendMessage(msg);
        }
    }

    /**
     * Like requestIdr, but the Bundle carries the new video bitrate. It has no effect while the
     * codec is null.
     */
    public void setBitrate(int bitrate) {
        MirrorLogger.debug3(getTag(), "setMediacodecBitrate: " + bitrate);
        if (workHandler != null) {
            Message msg = workHandler.obtainMessage();
            msg.what = EncoderHandler.MSG_SET_PARAMETERS;
            Bundle bundle = new Bundle();
            bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            msg.obj = bundle;
            workHandler.sendMessage(msg);
        }
    }

    /**
     * Runs updateTextureSize on the worker thread.
     */
    public void tryResize() {
        MirrorLogger.debug3(getTag(), "tryResize");
        synchronized (lock) {
            if (workHandler != null) {
                workHandler.sendEmptyMessage(EncoderHandler.MSG_UPDATE_TEXTURE_SIZE);
            }
        }
    }

    /**
     * The force flag travels as arg1, 1 or 0, and arrives at applyMediaFormat as the
     * resolutionChanged argument.
     */
    public void postMediaFormat(DisplayConfig config, boolean force) {
        MirrorLogger.debug3(getTag(), "trySetMediaFormat");
        synchronized (lock) {
            if (workHandler != null) {
                Message msg = workHandler.obtainMessage();
                msg.what = EncoderHandler.MSG_APPLY_CONFIG;
                msg.arg1 = force ? 1 : 0;
                msg.obj = config;
                workHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Called from doQuit on the worker thread. Clearing workHandler makes isReleased true and
     * makes the next create or prepare build a new thread.
     */
    public void onQuit() {
        MirrorLogger.debug3(getTag(), "onQuit");
        synchronized (lock) {
            workHandler = null;
            if (workThread != null) {
                workThread.quitSafely();
                workThread = null;
            }
        }
    }

    public abstract String getTag();

    /**
     * True before the first create or prepare and after the worker has quit.
     */
    public boolean isReleased() {
        synchronized (lock) {
            return workHandler == null;
        }
    }

    /**
     * Hook run on the worker thread at the end of doPrepare, on both the codec path and the audio
     * type 2 path.
     */
    public void onPrepared() {

    }

    /**
     * Hook run on the worker thread at the end of doRelease.
     */
    public void onReleased() {

    }

    /**
     * Hook run on the worker thread once doStart has started or resumed.
     */
    public void onStarted() {

    }

    /**
     * Hook run on the worker thread after doStop.
     */
    public void onStopped() {

    }

    /**
     * Does nothing unless surface-texture mode is on and a texture exists. The size always comes
     * from mediaFormat, so setMediaFormat must come first.
     */
    public void updateTextureSize() {
        if (useSurfaceTexture && surfaceTexture != null) {
            int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            surfaceTexture.setDefaultBufferSize(width, height);
            MirrorLogger.info3(getTag(), "SurfaceTexture size: " + width + "x" + height);
        }
    }

    /**
     * Default does nothing. Called on the worker thread with the posted DisplayConfig and the
     * force flag.
     */
    public void applyMediaFormat(DisplayConfig config, boolean resolutionChanged) {

    }

    /**
     * Returns the buffer without rendering. Failures are logged, not thrown, and nothing happens
     * once the codec is null.
     */
    public final void releaseOutputBuffer(int index) {
        try {
            if (codec != null) {
                codec.releaseOutputBuffer(index, false);
            }
        } catch (Exception e) {
            MirrorLogger.error2(getTag(), "releaseOutputBuffer", e);
        }
    }

    /**
     * Returns null when the codec is gone or the call fails, so callers must check for null.
     */
    public final ByteBuffer getInputBuffer(int index) {
        try {
            if (codec != null) {
                return codec.getInputBuffer(index);
            }
        } catch (Exception e) {
            MirrorLogger.error2(getTag(), "getInputBuffer", e);
        }
        return null;
    }

    /**
     * Returns null when the codec is gone or the call fails. The first-frame check treats null as
     * length 0.
     */
    public final ByteBuffer getOutputBuffer(int index) {
        try {
            if (codec != null) {
                return codec.getOutputBuffer(index);
            }
        } catch (Exception e) {
            MirrorLogger.error2(getTag(), "getOutputBuffer", e);
        }
        return null;
    }

    /**
     * Not wrapped in try, so a rejected Bundle reaches the catch in handleMessage and is reported
     * through callback.onError.
     */
    public void applyParameters(Bundle params) {
        if (codec != null) {
            codec.setParameters(params);
        }
    }

    /**
     * Failures such as a stale index after reset are logged and dropped.
     */
    public final void queueInputBuffer(int index, int offSet, int size, long nowUs, int bufferFlag) {
        try {
            if (codec != null) {
                codec.queueInputBuffer(index, offSet, size, nowUs, bufferFlag);
            }
        } catch (Exception e) {
            MirrorLogger.error2(getTag(), "queueInputBuffer", e);
        }
    }

    /**
     * Runs every lifecycle step serially on workThread. The codec callbacks are also delivered on
     * this looper, so they never overlap these steps.
     */
    public class EncoderHandler extends Handler {

        static final int MSG_PREPARE = 1;
        static final int MSG_START = 2;
        static final int MSG_STOP = 3;
        static final int MSG_RELEASE = 4;
        /**
         * Posted only from doStart when a buffer-fed encoder resumes.
         */
        static final int MSG_FLUSH_BUFFER = 5;
        static final int MSG_UPDATE_TEXTURE_SIZE = 6;
        static final int MSG_APPLY_CONFIG = 7;
        static final int MSG_SET_PARAMETERS = 8;
        static final int MSG_QUIT = 9;
        static final int MSG_CREATE = 10;
        static final int MSG_DESTROY = 11;

        public EncoderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception, including the not-prepared IllegalStateException from doStart, goes
            // to callback.onError on this thread, or is only logged when no callback is set.
            MirrorLogger.debug3(getTag() + "@" + hashCode(), "handleMessage-" + msg.what);
            try {
                switch (msg.what) {
                    case MSG_CREATE:
                        // Both steps return early if already done, so MSG_CREATE after prepare
                        // only starts.
                        doPrepare();
                        doStart();
                        break;
                    case MSG_PREPARE:
                        doPrepare();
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
                    case MSG_FLUSH_BUFFER:
                        flushBuffers();
                        break;
                    case MSG_QUIT:
                        doQuit();
                        break;
                    case MSG_DESTROY:
                        // This order is required, because doRelease throws while started is still
                        // true.
                        doStop();
                        doRelease();
                        doQuit();
                        break;
                    case MSG_SET_PARAMETERS:
                        if (msg.obj != null) {
                            applyParameters(((Bundle) msg.obj));
                        }
                        break;
                    case MSG_APPLY_CONFIG:
                        if (msg.obj != null) {
                            applyMediaFormat((DisplayConfig) msg.obj, msg.arg1 == 1);
                        }
                        break;
                    case MSG_UPDATE_TEXTURE_SIZE:
                        updateTextureSize();
                        break;
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(MediaEncoder.this, e);
                } else {
                    MirrorLogger.error2(getTag(), "handleMessage", e);
                }
            }
        }

        /**
         * Posted during doStart, so it runs after started has been set. Parked indices replay in
         * ascending order and go straight to the callback on this thread, not through the
         * CallbackHandlers. Entries exist only if codecCallback was registered, which requires a
         * non-null callback.
         */
        public final void flushBuffers() {
            MirrorLogger.info3(getTag(), "doFlushBuffer");
            if (started) {
                if (!pendingInputBuffers.isEmpty()) {
                    pendingInputBuffers.forEach(index -> callback.onInputBufferAvailable(MediaEncoder.this, index));
                    pendingInputBuffers.clear();
                }
                if (!pendingOutputBuffers.isEmpty()) {
                    pendingOutputBuffers.forEach((index, info) -> callback.onOutputBufferAvailable(MediaEncoder.this, index, info));
                    pendingOutputBuffers.clear();
                }
            }
        }

        public final void doPrepare() throws IOException {
            MirrorLogger.debug3(getTag(), "do prepare");
            if (prepared) {
                return;
            }
            // Audio type 2 needs no codec. It only registers the playback callback on this
            // handler, so playback changes are handled on the worker thread.
            if (audio && encoderType == 2) {
                inputSurfaceReady = false;
                mediaFormatUpdated = false;
                prepared = true;
                onPrepared();
                audioManager.registerAudioPlaybackCallback(audioPlaybackCallback, workHandler);
                MirrorLogger.debug3(getTag(), "registerAudioPlaybackCallback");
                return;
            }
            String inputName = (audio ? "inencoder" + "_auido" : "inencoder" + "_video");
            // The priority argument is -20, as for workThread.
            inputThread = new HandlerThread(inputName, -20);
            inputThread.start();
            inputHandler = new CallbackHandler(inputThread.getLooper(), callback);
            String outputName = (audio ? "outencoder" + "_auido" : "outencoder" + "_video");
            outputThread = new HandlerThread(outputName, -20);
            outputThread.start();
            outputHandler = new CallbackHandler(outputThread.getLooper(), callback);

            try {
                // findEncoderForFormat returns null when no encoder matches the full format. The
                // fallback then creates an encoder by MIME type alone.
                if (codecList == null) {
                    codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                }
                codecName = codecList.findEncoderForFormat(mediaFormat);

                if (codecName != null) {
                    codec = MediaCodec.createByCodecName(codecName);
                    MirrorLogger.debug3(getTag(), "createByCodecName: " + codecName);
                } else {
                    codec = MediaCodec.createEncoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                    codecName = codec.getCodecInfo().getName();
                    MirrorLogger.debug3(getTag(), "createByType: " + codecName);
                }

                if (callback != null) {
                    // Registering with this handler delivers codec callbacks on the worker looper,
                    // so their reads of paused are ordered with doStop and doStart.
                    codec.setCallback(codecCallback, this);
                }
                // No output surface or crypto is passed; the encode flag makes this an encoder.
                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IOException | RuntimeException e) {
                inputThread.quitSafely();
                outputThread.quitSafely();
                inputThread = null;
                outputThread = null;
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                throw e;
            }
            if (surfaceListener != null) {
                // Must sit between configure and start, as MediaCodec requires for input surfaces.
                inputSurface = codec.createInputSurface();
                surfaceListener.onSurfaceAvailable(inputSurface);
                // Builds a texture only when surface-texture mode is on and none was supplied.
                // textureSurface is not handed to the listener here; doStart does that after a
                // reconfiguration.
                if (useSurfaceTexture && surfaceTexture == null) {
                    surfaceTexture = new SurfaceTexture(false);
                    int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    surfaceTexture.setDefaultBufferSize(width, height);
                    textureSurface = new Surface(surfaceTexture);
                }
                inputSurfaceReady = true;
            } else {
                inputSurfaceReady = false;
            }
            // The codec was just configured with the current format, so the next doStart need not
            // reconfigure.
            mediaFormatUpdated = false;
            prepared = true;
            onPrepared();
        }
        /**
         * Throws IllegalStateException if doPrepare has not succeeded.
         */
        public final void doStart() throws IOException {
            MirrorLogger.debug3(getTag(), "do start: mMediaFormatUpdated:" + mediaFormatUpdated + ", surface:" + inputSurface);
            if (started) {
                MirrorLogger.debug3(getTag(), "already start");
                return;
            }
            if (!prepared) {
                throw new IllegalStateException("not prepared");
            }
            // Audio type 2 begins paused with pauseTimestamp 0, and the playback callback clears
            // audioPaused once a matching player is active.
            if (audio && encoderType == 2) {
                started = true;
                synchronized (audioLock) {
                    audioPaused = true;
                    pauseTimestamp = 0;
                    MirrorLogger.info3(getTag(), "default pause audio record");
                }
                onStarted();
                return;
            }

            // Reconfigures for a format set after the last configure.
            if (mediaFormatUpdated) {
                if (codecList == null) {
                    codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                }
                String encoderName = codecList.findEncoderForFormat(mediaFormat);

                if (surfaceListener != null
                        && useSurfaceTexture
                        && textureSurface != null
                        && textureSurface.isValid()) {
                    surfaceListener.onSurfaceAvailable(textureSurface);
                }

                // When the same encoder is chosen, reset keeps the instance but returns it to the
                // uninitialized state, so setCallback and configure below are needed again. When
                // the names differ, including when one side is null, the codec is released and
                // rebuilt.
                if (TextUtils.equals(encoderName, codecName)) {
                    codec.reset();
                    MirrorLogger.info3(getTag(), "encoder reset done");
                } else {
                    codec.release();
                    MirrorLogger.info3(getTag(), "encoder release done");
                    codec = null;
                    if (encoderName != null) {
                        codecName = encoderName;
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
                MirrorLogger.info3(getTag(), "encoder configure done");
                // The old input surface belongs to the previous configuration, so it is released
                // before a new one is made.
                if (surfaceListener != null) {
                    if (inputSurface != null) {
                        inputSurface.release();
                    }
                    inputSurface = codec.createInputSurface();
                    inputSurfaceReady = true;
                } else {
                    inputSurfaceReady = false;
                }
                // Clearing paused makes the block below call codec.start(). Parked indices belong
                // to the old configuration and are discarded.
                mediaFormatUpdated = false;
                paused = false;
                pendingInputBuffers.clear();
                pendingOutputBuffers.clear();
            }
            // Drops an earlier delayed notification so that only one is pending.
            if (pendingRunnable != null) {
                removeCallbacks(pendingRunnable);
            }
            if (inputSurface != null) {
                // Android 14 以上延迟通知 surface
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU
                        && !Mirror.getApp().isFixed()) {
                    pendingRunnable = () -> {
                        if (surfaceListener != null) {
                            surfaceListener.onSurfaceAvailable(inputSurface);
                        }
                        pendingRunnable = null;
                    };
                    postDelayed(pendingRunnable, 500);
                } else {
                    surfaceListener.onSurfaceAvailable(inputSurface);
                }
            }

            // Resume after doStop: a surface-fed codec is unsuspended, while a buffer-fed one has
            // its parked buffers replayed by MSG_FLUSH_BUFFER.
            if (paused) {
                if (inputSurfaceReady) {
                    // 恢复编码
                    Bundle coding_params = new Bundle();
                    coding_params.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, 0);
                    codec.setParameters(coding_params);
                    MirrorLogger.info3(getTag(), "encoder resume done");
                } else {
                    this.sendEmptyMessage(MSG_FLUSH_BUFFER);
                }
                paused = false;
            } else {
                // Reached on the first start and after any reconfiguration.
                codec.start();
                MirrorLogger.info3(getTag(), "encoder start done");
            }

            started = true;
            onStarted();
        }

        /**
         * Does nothing when not started. A surface-fed codec is suspended so it stops taking
         * frames; a buffer-fed codec relies on paused to park buffers in the callbacks.
         */
        public final void doStop() {
            MirrorLogger.debug3(getTag(), "do stop");
            if (!started) {
                return;
            }
            // Clears audioPaused and wakes one thread waiting on audioLock.
            if (audio && encoderType == 2) {
                paused = true;
                started = false;
                onStopped();
                synchronized (audioLock) {
                    audioPaused = false;
                    audioLock.notify();
                    MirrorLogger.info3(getTag(), "notify lock! release audio record");
                }
                return;
            }
            if (inputSurfaceReady) {
                Bundle coding_params = new Bundle();
                coding_params.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, 1);
                codec.setParameters(coding_params);
                MirrorLogger.info3(getTag(), "encoder suspend done");
            }
            paused = true;
            started = false;
            if (pendingRunnable != null) {
                removeCallbacks(pendingRunnable);
            }
            onStopped();
        }

        /**
         * Does nothing when not prepared. Throws if still started, so doStop must run first, as
         * MSG_DESTROY does.
         */
        public final void doRelease() {
            if (!prepared) {
                return;
            }
            if (started) {
                throw new IllegalStateException("not started");
            }
            if (audio && encoderType == 2) {
                prepared = false;
                paused = false;
                onReleased();
                audioManager.unregisterAudioPlaybackCallback(audioPlaybackCallback);
                MirrorLogger.debug3(getTag(), "unregisterAudioPlaybackCallback");
                return;
            }

            // quitSafely still runs callbacks already due on these threads, which then see codec
            // null or not.
            inputThread.quitSafely();
            outputThread.quitSafely();

            // Surfaces are released before the codec that feeds from them.
            if (textureSurface != null) {
                textureSurface.release();
                textureSurface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            codec.release();
            MirrorLogger.info3(getTag(), "encoder release done");
            codec = null;

            inputThread = null;
            outputThread = null;

            prepared = false;
            paused = false;
            validFirstFrame = false;
            if (pendingRunnable != null) {
                removeCallbacks(pendingRunnable);
            }
            onReleased();
        }

        /**
         * If a MSG_CREATE is queued, the quit is skipped so the thread can serve it. Otherwise
         * quitSafely lets due messages finish, and onQuit clears the handler.
         */
        public final void doQuit() {
            MirrorLogger.debug3(getTag(), "do quit");
            if (hasMessages(MSG_CREATE)) {
                MirrorLogger.info3(getTag(), "has create msg, return");
                return;
            }
            getLooper().quitSafely();
            onQuit();
        }
    }

    /**
     * Each dispatch posts a Runnable to this handler's looper, so callback methods run on its
     * thread in post order.
     */
    public static class CallbackHandler extends Handler {
        /**
         * Set once at construction. Later changes to MediaEncoder.callback do not reach an
         * existing handler.
         */
        public EncoderCallback callback;
        public CallbackHandler(Looper looper, EncoderCallback callback) {
            super(looper);
            this.callback = callback;
        }

        /**
         * Hands the input index to the callback on this handler's thread, in post order.
         */
        public void dispatchInputBuffer(MediaEncoder encoder, MediaCodec codec, int index) {
            Message.obtain(this, () -> {
                if (callback != null) {
                    callback.onInputBufferAvailable(encoder, index);
                }
            }).sendToTarget();
        }

        /**
         * The BufferInfo object is passed through as received from the codec.
         */
        public void dispatchOutputBuffer(MediaEncoder encoder, int index, MediaCodec.BufferInfo info) {
            Message.obtain(this, () -> {
                if (callback != null) {
                    callback.onOutputBufferAvailable(encoder, index, info);
                }
            }).sendToTarget();
        }

        /**
         * Used for codec errors. Errors from handleMessage go to the callback directly on the
         * worker thread instead.
         */
        public void dispatchError(MediaEncoder encoder, Exception e) {
            Message.obtain(this, () -> {
                if (callback != null) {
                    callback.onError(encoder, e);
                }
            }).sendToTarget();
        }

        /**
         * Sends the codec's new output format to the callback in post order.
         */
        public void dispatchFormatChanged(MediaEncoder encoder, MediaFormat format) {
            Message.obtain(this, () -> {
                if (callback != null) {
                    callback.onOutputFormatChanged(encoder, format);
                }
            }).sendToTarget();
        }
    }

    /**
     * Methods are called on the input, output or worker thread, depending on the dispatch path.
     */
    public abstract static class EncoderCallback {
        public abstract void onInputBufferAvailable(MediaEncoder encoder, int index);

        public abstract void onOutputBufferAvailable(MediaEncoder encoder, int index, MediaCodec.BufferInfo info);

        public abstract void onError(MediaEncoder encoder, Exception e);

        public abstract void onOutputFormatChanged(MediaEncoder encoder, MediaFormat format);
    }

    /**
     * May be called with the encoder surface, with textureSurface, and again after each
     * reconfiguration.
     */
    public interface SurfaceListener {
        void onSurfaceAvailable(Surface surface);
    }

    /**
     * Registered with workHandler, so every method here runs on the worker thread.
     */
    public final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Parked indices are replayed by flushBuffers or discarded on reconfiguration.
            if (paused) {
                pendingInputBuffers.add(index);
            } else if (MediaEncoder.this.codec != null) {
                inputHandler.dispatchInputBuffer(MediaEncoder.this, codec, index);
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (paused) {
                pendingOutputBuffers.put(index, info);
            } else if (MediaEncoder.this.codec != null) {
                // Example: a first video buffer with flags 0 is released and triggers one
                // sync-frame request, while a buffer carrying the key-frame or codec-config flag
                // sets validFirstFrame and is dispatched. Audio output is never gated.
                if (!audio && !validFirstFrame) {
                    // 首帧必须是配置帧或关键帧，否则丢弃并请求关键帧
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                            && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        ByteBuffer outputBuffer = getOutputBuffer(index);
                        int bufferLength = outputBuffer != null ? outputBuffer.remaining() : 0;
                        MirrorLogger.debug3(getTag(), "invalid first frame, frametype:" + info.flags + ", drop frame:" + index +  ", bufferLength:" + bufferLength);
                        releaseOutputBuffer(index);
                        if (!idrRequested) {
                            requestIdr();
                            idrRequested = true;
                        }
                        return;
                    }
                    MirrorLogger.debug3(getTag(), "valid first frame, frametype:" + info.flags);
                    validFirstFrame = true;
                }
                outputHandler.dispatchOutputBuffer(MediaEncoder.this, index, info);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Errors and format changes share inputHandler, so they are ordered with input
            // dispatch, not with output buffers.
            inputHandler.dispatchError(MediaEncoder.this, e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            inputHandler.dispatchFormatChanged(MediaEncoder.this, format);
        }
    };

    // 音频会话
    public volatile int audioUsage = AudioAttributes.USAGE_MEDIA;
    /**
     * Guarded by audioLock. doStart sets it true, the playback callback toggles it, and doStop
     * clears it.
     */
    public boolean audioPaused = true;
    /**
     * Monitor used both to guard audioPaused and pauseTimestamp and to wake one waiting thread
     * through notify.
     */
    public final Object audioLock = new Object();
    /**
     * Wall-clock milliseconds at the last pause caused by playback changes; doStart sets it to 0.
     */
    public long pauseTimestamp = 0;
    /**
     * When true, only players passing the usage filter below can resume recording.
     */
    public boolean filterByUsage = false;
    /**
     * The first player that passes the filters and is in state 2 resumes recording and ends the
     * scan. If none qualifies, recording is paused and timestamped. For example, an empty config
     * list pauses.
     */
    public final AudioManager.AudioPlaybackCallback audioPlaybackCallback = new AudioManager.AudioPlaybackCallback() {
        public void onPlaybackConfigChanged(List<android.media.AudioPlaybackConfiguration> configs) {
            if (!recording) {
                MirrorLogger.warn3(getTag(), "audio record is not started, ignore onPlaybackConfigChanged");
                return;
            }
            for (android.media.AudioPlaybackConfiguration config : configs) {
                int pid = SystemUtils.getAudioPlaybackClientPid(config);
                int uid = SystemUtils.getAudioPlaybackClientUid(config);
                // Players whose client pid or uid is not positive are skipped.
                if (pid <= 0 || uid <= 0 || config == null) {
                    continue;
                }
                AudioAttributes audioAttributes = config.getAudioAttributes();
                if (audioAttributes == null) {
                    continue;
                }
                int usage = audioAttributes.getUsage();
                int state = SystemUtils.getAudioPlaybackPlayerState(config);
                // Only state 2 counts as active. Other states fall through toward the pause block.
                boolean shouldCap = state == 2;
                if (filterByUsage) {
                    boolean canRemix = MediaAudioChannel.canRemix(pid, uid, usage);
                    boolean isNavigationAudio = NavigationAudioChannel.isNavigationAudio(pid, uid, usage);
                    // When audioUsage is USAGE_MEDIA, only navigation audio passes; when it is 0,
                    // only audio that MediaAudioChannel can remix passes. Any other value filters
                    // nothing.
                    if ((AudioAttributes.USAGE_MEDIA == audioUsage && !isNavigationAudio)
                            || (audioUsage == 0 && !canRemix)) {
                        continue;
                    }
                }
                // Falls back to the uid lookup when the pid gives no package. The name is only
                // logged.
                String pkgName = SystemUtils.getProcessPackageName(Mirror.getApp(), pid);
                if (pkgName == null) {
                    pkgName = SystemUtils.getAppPackageNameByUid(uid);
                }
                if (shouldCap) {
                    MirrorLogger.debug3(getTag(), "config: usage:" + usage + ", pkg:" + pkgName);
                    synchronized (audioLock) {
                        if (audioPaused) {
                            MirrorLogger.debug3(getTag(), "notify lock! need resume audio record");
                            // 继续录制
                            audioPaused = false;
                            audioLock.notify();
                        }
                    }
                    // Returning here skips the pause block, so one active player is enough to keep
                    // recording.
                    return;
                }
            }
            // Reached when no player qualified, and sets the timestamp only on a change from
            // running to paused.
            synchronized (audioLock) {
                if (!audioPaused) {
                    MirrorLogger.debug3(getTag(), "need pause audio record");
                    audioPaused = true;
                    pauseTimestamp = System.currentTimeMillis();
                }
            }
        }
    };
    /**
     * Returns the first codec, in list order, whose encoder flag matches and which lists the MIME
     * type, ignoring case; null if none. A new codec list is built on each call.
     */
    public static MediaCodecInfo findCodecInfo(String mime, boolean isEncoder) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder() == isEncoder) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up an encoder only, and returns null when no encoder supports the MIME type.
     */
    public static MediaCodecInfo.CodecCapabilities findCapabilities(String mime) {
        MediaCodecInfo info = findCodecInfo(mime, true);
        if (info == null) return null;
        return info.getCapabilitiesForType(mime);
    }
}
