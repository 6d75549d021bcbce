/*
 * Wraps an Android MediaCodec encoder in a lifecycle driven by messages on one private
 * HandlerThread: prepare, start, stop, release and tryResize only post messages, and
 * EncoderHandler runs the codec work in posting order. Codec callbacks arrive on that same handler
 * thread. Buffer events are passed to the client Callback through two CallbackDelegate handlers,
 * one for input events and one for output events, each on its own thread; errors and format
 * changes go through the input delegate. A stop suspends the running codec rather than stopping
 * it. Later starts resume it and replay buffer indices parked while suspended, or rebuild it if
 * setMediaFormat changed the format.
 */
package com.xiaomi.mirror.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.mirror.Logs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Subclasses extend the on* hooks, doResize and needReleaseHandler; all of them run on the encoder
 * handler thread.
 */
public abstract class BaseHardEncoder implements Encoder {
    public static final String TAG = "BaseHardEncoder";

    /**
     * Passed as the thread priority to every HandlerThread created here; more negative values ask
     * the Android scheduler for higher priority.
     */
    public static final int ENCODER_PRIORITY = -20;

    public MediaCodecList mMediaCodecList;
    public String mCodecName;
    public HandlerThread mHandlerThread;
    public MediaCodec mEncoder;
    /**
     * Input indices parked while suspended; a TreeSet drops duplicate indices and replays them in
     * ascending order, e.g. parked 7 then 3 are delivered as 3, 7.
     */
    public final Set<Integer> mInputBufferIndices = new TreeSet<>();
    // <index, bufferinfo>
    public final Map<Integer, MediaCodec.BufferInfo> mOutputBufferIndices = new TreeMap<>();

    public Callback mCallback;
    public ConfigureCallback mConfigureCallback;
    public MediaFormat mMediaFormat;
    /**
     * Set by setMediaFormat and cleared once a prepare or start has configured the codec with that
     * format.
     */
    public boolean mMediaFormatUpdated;
    /**
     * True when a ConfigureCallback was present, so the codec takes frames from its input surface
     * instead of queued input buffers.
     */
    public boolean mSurfaceMode;
    /**
     * Written only on the handler thread and read by mCodecCallback, which runs on that same
     * thread because it is registered with this handler.
     */
    public boolean mSuspended;
    public boolean mStarted;
    public boolean mPrepared;

    /**
     * Guards mHandler and mHandlerThread creation and teardown against concurrent public calls.
     */
    public final Object mHandlerLock = new Object();
    /**
     * Caller-side started flag, set at once under the lock; mStarted tracks the state the handler
     * thread has actually reached.
     */
    public boolean mIsStarted = false;
    public boolean mIsAudio = false;
    /**
     * Checked together with mIsAudio; the pair (true, 2) makes prepare, start, stop and release
     * only flip flags and call the hooks, without any codec.
     */
    public int mEnctype = 1;
    public HandlerThread mEncoderThreadInput;
    public HandlerThread mEncoderThreadOutput;
    /**
     * Both delegates are created in doPrepare with the mCallback current at that moment, which is
     * why setCallback refuses changes once a codec exists.
     */
    public CallbackDelegate mCallbackDelegateInput;
    public CallbackDelegate mCallbackDelegateOutput;

    /**
     * Returns null when no encoder lists this MIME type; otherwise the capabilities of the first
     * matching encoder found by selectCodec.
     */
    @Nullable
    public static MediaCodecInfo.CodecCapabilities getCodecCapabilities(final String mime) {
        final MediaCodecInfo info = selectCodec(mime, true);
        if (info == null) {
            return null;
        }
        return info.getCapabilitiesForType(mime);
    }

    /**
     * Scans every codec on each call, in MediaCodecList order, and returns the first whose encoder
     * flag matches and which lists the MIME type, compared ignoring case; returns null if none
     * matches.
     */
    public static MediaCodecInfo selectCodec(String mimeType, boolean encoder) {
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codecInfo.isEncoder() != encoder) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Calls the codec directly on the caller's thread; it needs a prepared codec, and it applies
     * only when input comes from the surface.
     */
    public final void signalEndOfInputStream() {
        mEncoder.signalEndOfInputStream();
    }

    /**
     * Any exception, such as an index the codec no longer owns, is logged and turned into null,
     * the same result as when no codec exists.
     */
    @Nullable
    public final ByteBuffer getOutputBuffer(int index) {
        try {
            return mEncoder != null ? mEncoder.getOutputBuffer(index) : null;
        } catch (Exception e) {
            Logs.e(tag(), "getOutputBuffer", e);
        }
        return null;
    }

    public final ByteBuffer getInputBuffer(int index) {
        try {
            return mEncoder != null ? mEncoder.getInputBuffer(index) : null;
        } catch (Exception e) {
            Logs.e(tag(), "getInputBuffer", e);
        }
        return null;
    }

    /**
     * The handler thread is created lazily on the first prepare, or on the first prepare after a
     * release that dropped it. Because every PREPARE goes to one looper, it always runs before any
     * START posted later.
     */
    @CallSuper
    @Override
    public void prepare() {
        synchronized (mHandlerLock) {
            if (mHandler == null) {
                mHandlerThread = new HandlerThread(tag(), ENCODER_PRIORITY);
                mHandlerThread.start();
                mHandler = new EncoderHandler(mHandlerThread.getLooper());
            }
            mHandler.sendEmptyMessage(EncoderHandler.PREPARE);
        }
    }

    /**
     * If prepare was never called, mHandler is null, so only mIsStarted changes and no START is
     * queued.
     */
    @CallSuper
    @Override
    public void start() {
        Logs.d(TAG, "start");
        synchronized (mHandlerLock) {
            mIsStarted = true;
            if (mHandler != null) {
                mHandler.sendEmptyMessage(EncoderHandler.START);
            }
        }
    }

    @CallSuper
    @Override
    public void stop() {
        Logs.d(TAG, "stop");
        synchronized (mHandlerLock) {
            mIsStarted = false;
            if (mHandler != null) {
                mHandler.sendEmptyMessage(EncoderHandler.STOP);
            }
        }
    }

    /**
     * STOP is queued before RELEASE so that doRelease sees mStarted false. When the handler is
     * dropped here, later start, stop or tryResize calls are ignored until prepare builds a new
     * thread.
     */
    @CallSuper
    @Override
    public void release() {
        Logs.d(TAG, "release");
        synchronized (mHandlerLock) {
            mIsStarted = false;
            if (mHandler != null) {
                mHandler.sendEmptyMessage(EncoderHandler.STOP);
                mHandler.sendEmptyMessage(EncoderHandler.RELEASE);
            }
            // The old handler still drains the queued STOP and RELEASE; doRelease then quits its
            // looper under the same needReleaseHandler check.
            if (needReleaseHandler()) {
                mHandler = null;
                mHandlerThread = null;
            }
        }
    }

    /**
     * Applied directly on the caller's thread and skipped silently while no codec exists; the
     * sync-frame request key is used only as a trigger.
     */
    public void requestMediacodecIDR() {
        if (mEncoder != null) {
            Logs.i(TAG, "requestMediacodecIDR");
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mEncoder.setParameters(params);
        }
    }

    /**
     * Changes the bitrate of the running codec without reconfiguring it; ignored when there is no
     * codec.
     */
    public void setMediacodecBitrate(int bitrate) {
        if (mEncoder != null) {
            Logs.d(TAG, "setMediacodecBitrate: " + bitrate);
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            mEncoder.setParameters(params);
        }
    }

    public void tryResize() {
        Logs.d(TAG, "tryResize");
        synchronized (mHandlerLock) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(EncoderHandler.RESIZE);
            }
        }
    }

    /**
     * The callback must be set before doPrepare creates the codec. Without one, mCodecCallback is
     * never registered on the codec.
     */
    public void setCallback(Callback callback) {
        if (mEncoder != null) {
            throw new IllegalStateException("mEncoder is not null");
        }
        mCallback = callback;
    }

    public void setConfigureCallback(ConfigureCallback callback) {
        mConfigureCallback = callback;
    }

    /**
     * Stores a copy of the format, so later changes to the caller's object have no effect; the
     * flag makes the next doStart reset or recreate the codec and reconfigure it.
     */
    public void setMediaFormat(MediaFormat format) {
        mMediaFormat = new MediaFormat(format);
        mMediaFormatUpdated = true;
    }

    /**
     * Must be called before prepare, since doPrepare reads both values to choose the no-codec path
     * and to name its threads.
     */
    public void setEncodeInfo(boolean isAudio, int encType) {
        mIsAudio = isAudio;
        mEnctype = encType;
        Logs.d(TAG, "isAudio:" + isAudio + " encType:" + encType);
    }

    public String tag() {
        return getClass().getSimpleName();
    }

    // can be override
    public void onPrepare() {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onRelease() {

    }

    public void doResize() {

    }

    /**
     * Returning false keeps the handler thread and its looper alive across release, so a later
     * prepare reuses them.
     */
    public boolean needReleaseHandler() {
        return true;
    }

    /**
     * Every method defaults to doing nothing, so clients override only the events they need.
     */
    public abstract static class Callback {
        public void onInputBufferAvailable(@NonNull BaseHardEncoder encoder, int index) {

        }

        public void onOutputBufferAvailable(@NonNull BaseHardEncoder encoder, int index, @NonNull MediaCodec.BufferInfo bufferInfo) {

        }

        public void onError(@NonNull BaseHardEncoder encoder, @NonNull Exception e) {

        }

        public void onOutputFormatChanged(@NonNull BaseHardEncoder encoder, @NonNull MediaFormat format) {

        }
    }

    /**
     * Receives the codec's input surface right after configure; its presence is what turns on
     * surface mode.
     */
    public interface ConfigureCallback {
        void onConfigure(Surface surface);
    }

    /**
     * Moves each codec event onto its own looper by posting a Runnable, so slow client code
     * doesn't block the encoder handler thread.
     */
    public static class CallbackDelegate extends Handler {

        public Callback mCallback;

        public CallbackDelegate(Looper looper, Callback hardEncoderCallback) {
            super(looper);
            mCallback = hardEncoderCallback;
        }

        /**
         * The codec argument is not forwarded; only the index reaches the client, on this
         * delegate's thread.
         */
        public void onInputBufferAvailable(final BaseHardEncoder encoder, final MediaCodec mediaCodec, final int index) {
            Message.obtain(this, new Runnable() {
                @Override
                public void run() {
                    if (CallbackDelegate.this.mCallback != null) {
                        CallbackDelegate.this.mCallback.onInputBufferAvailable(encoder, index);
                    }
                }
            }).sendToTarget();
        }

        public void onOutputBufferAvailable(final BaseHardEncoder encoder, final int index, final MediaCodec.BufferInfo bufferInfo) {
            Message.obtain(this, new Runnable() {
                @Override
                public void run() {
                    if (CallbackDelegate.this.mCallback != null) {
                        CallbackDelegate.this.mCallback.onOutputBufferAvailable(encoder, index, bufferInfo);
                    }
                }
            }).sendToTarget();
        }

        /**
         * mCallback is read when the Runnable runs, not when it is posted.
         */
        public void onError(final BaseHardEncoder encoder, final Exception e) {
            Message.obtain(this, () -> {
                if (mCallback != null) {
                    mCallback.onError(encoder, e);
                }
            }).sendToTarget();
        }

        public void onOutputFormatChanged(final BaseHardEncoder encoder, final MediaFormat mediaFormat) {
            Message.obtain(this, () -> {
                if (mCallback != null) {
                    mCallback.onOutputFormatChanged(encoder, mediaFormat);
                }
            }).sendToTarget();
        }
    }

    // While suspended, buffer indices are held back and delivered again on resume
    public final MediaCodec.Callback mCodecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            // While suspended the index is only recorded, and doFlushBuffer delivers it later on
            // the handler thread.
            if (mSuspended) {
                mInputBufferIndices.add(index);
            } else {
                // A null mEncoder means the codec was released, so late events are dropped.
                if (mEncoder != null) {
                    mCallbackDelegateInput.onInputBufferAvailable(BaseHardEncoder.this, codec, index);
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            if (mSuspended) {
                // A later event for the same index overwrites the stored BufferInfo, so only the
                // newest one is replayed.
                mOutputBufferIndices.put(index, info);
            } else {
                if (mEncoder != null) {
                    mCallbackDelegateOutput.onOutputBufferAvailable(BaseHardEncoder.this, index, info);
                }
            }
        }

        // Errors and format changes share the input delegate's thread and are delivered even while
        // suspended.
        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            mCallbackDelegateInput.onError(BaseHardEncoder.this, e);
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            mCallbackDelegateInput.onOutputFormatChanged(BaseHardEncoder.this, format);
        }
    };

    /**
     * Created by prepare and cleared by release when needReleaseHandler allows it; read and
     * written under mHandlerLock.
     */
    public EncoderHandler mHandler;

    /**
     * Runs every lifecycle step on one thread, so the steps never overlap and run in the order
     * they were posted.
     */
    public class EncoderHandler extends Handler {
        public static final int PREPARE = 1;
        public static final int START = 2;
        public static final int STOP = 3;
        public static final int RELEASE = 4;
        public static final int FLUSH_BUFFER = 5;
        public static final int RESIZE = 6;

        public EncoderHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message codes outside 1 to 6 are ignored.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case PREPARE:
                        doPrepare();
                        break;
                    case START:
                        doStart();
                        break;
                    case STOP:
                        doStop();
                        break;
                    case RELEASE:
                        doRelease();
                        break;
                    case FLUSH_BUFFER:
                        doFlushBuffer();
                        break;
                    case RESIZE:
                        doResize();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception from a step, including the one rethrown by doPrepare, is reported
                // on this thread straight to mCallback, not through a delegate.
                mCallback.onError(BaseHardEncoder.this, e);
            }
        }

        /**
         * Delivers parked indices straight to mCallback on this thread, inputs first, then
         * outputs, each in ascending index order.
         */
        private void doFlushBuffer() {
            // If a STOP ran between the START and this message, the parked indices stay parked
            // until the next resume.
            if (!mStarted) {
                return;
            }

            if (!mInputBufferIndices.isEmpty()) {
                mInputBufferIndices.forEach(i -> {
                    mCallback.onInputBufferAvailable(BaseHardEncoder.this, i);
                });
                mInputBufferIndices.clear();
            }

            if (!mOutputBufferIndices.isEmpty()) {
                mOutputBufferIndices.forEach((i, bufferInfo) -> {
                    mCallback.onOutputBufferAvailable(BaseHardEncoder.this, i, bufferInfo);
                });
                mOutputBufferIndices.clear();
            }
        }

        /**
         * A second PREPARE does nothing until RELEASE clears mPrepared.
         */
        private void doPrepare() throws IOException {
            if (mPrepared) {
                return;
            }

            if (mIsAudio && mEnctype == 2) {
                mSurfaceMode = false;
                mMediaFormatUpdated = false;
                mPrepared = true;
                BaseHardEncoder.this.onPrepare();
                return;
            }

            // The delegate threads are created before the codec so they exist before its first
            // callback; a failure below quits them again.
            String namein = (mIsAudio ? "inencoder" + "_auido" : "inencoder" + "_video");
            mEncoderThreadInput = new HandlerThread(namein, ENCODER_PRIORITY);
            mEncoderThreadInput.start();
            mCallbackDelegateInput = new CallbackDelegate(mEncoderThreadInput.getLooper(), mCallback);

            String nameout = (mIsAudio ? "outencoder" + "_auido" : "outencoder" + "_video");
            mEncoderThreadOutput = new HandlerThread(nameout, ENCODER_PRIORITY);
            mEncoderThreadOutput.start();
            mCallbackDelegateOutput = new CallbackDelegate(mEncoderThreadOutput.getLooper(), mCallback);

            try {
                if (mMediaCodecList == null) {
                    mMediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                }

                // findEncoderForFormat returns null when no listed encoder supports the format;
                // the fallback then asks for any encoder of the format's MIME type.
                mCodecName = mMediaCodecList.findEncoderForFormat(mMediaFormat);
                if (mCodecName != null) {
                    mEncoder = MediaCodec.createByCodecName(mCodecName);

                    Logs.d(TAG, "createByCodecName: " + mCodecName);
                } else {
                    mEncoder = MediaCodec.createEncoderByType(mMediaFormat.getString(MediaFormat.KEY_MIME));
                    mCodecName = mEncoder.getCodecInfo().getName();

                    Logs.d(TAG, "createByType: " + mCodecName);
                }

                // mCodecCallback must be registered before configure, because MediaCodec only
                // accepts a callback in that state; passing this handler makes the codec callbacks
                // run on the encoder thread.
                if (mCallback != null) {
                    mEncoder.setCallback(mCodecCallback, this);
                }

                // The surface argument is null because this is an encoder; its input surface, if
                // any, is created only after configure.
                mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                if (mConfigureCallback != null) {
                    mConfigureCallback.onConfigure(mEncoder.createInputSurface());
                    mSurfaceMode = true;
                } else {
                    mSurfaceMode = false;
                }
            } catch (IOException | RuntimeException e) {
                // Undoes the partial setup so that mPrepared stays false and a later PREPARE can
                // retry from scratch.
                mEncoderThreadInput.quitSafely();
                mEncoderThreadOutput.quitSafely();
                mEncoderThreadInput = null;
                mEncoderThreadOutput = null;
                if (mEncoder != null) {
                    mEncoder.release();
                    mEncoder = null;
                }
                throw e;
            }

            mMediaFormatUpdated = false;
            mPrepared = true;
            BaseHardEncoder.this.onPrepare();
        }

        /**
         * Does nothing unless prepared; release posts STOP first, so mStarted is normally false by
         * the time this runs.
         */
        private void doRelease() {
            if (!mPrepared) {
                return;
            }
            if (mStarted) {
                throw new IllegalStateException("not started");
            }

            if (mIsAudio && mEnctype == 2) {
                mPrepared = false;
                mSuspended = false;
                BaseHardEncoder.this.onRelease();
                if (needReleaseHandler()) {
                    getLooper().quitSafely();
                }
                return;
            }

            // quitSafely lets messages already due on the delegate threads run before they quit,
            // then the codec is released and parked indices are dropped, since they would refer to
            // the released codec.
            mEncoderThreadInput.quitSafely();
            mEncoderThreadOutput.quitSafely();
            mEncoder.release();
            mEncoder = null;
            mEncoderThreadInput = null;
            mEncoderThreadOutput = null;
            mPrepared = false;
            mSuspended = false;
            mInputBufferIndices.clear();
            mOutputBufferIndices.clear();
            BaseHardEncoder.this.onRelease();
            if (needReleaseHandler()) {
                getLooper().quitSafely();
            }
        }

        /**
         * A repeated START only logs; START before PREPARE throws, and handleMessage reports that
         * to mCallback.
         */
        private void doStart() throws IOException {
            if (mStarted) {
                Logs.d(TAG, "already start");
                return;
            }

            if (!mPrepared) {
                throw new IllegalStateException("not prepared");
            }

            if (mIsAudio && mEnctype == 2) {
                mStarted = true;
                BaseHardEncoder.this.onStart();
                return;
            }

            // Runs only when setMediaFormat was called after the last configure. The same encoder
            // name is reset and reused; a different one replaces the codec, after which the new
            // codec must be configured and started again.
            if (mMediaFormatUpdated) {
                if (mMediaCodecList == null) {
                    mMediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                }

                String confirm_encoder = mMediaCodecList.findEncoderForFormat(mMediaFormat);
                // TextUtils.equals treats two nulls as equal. So if no encoder matches now and
                // none matched before, the current codec is reset rather than recreated.
                if (TextUtils.equals(confirm_encoder, mCodecName)) {
                    mEncoder.reset();
                } else {
                    mEncoder.release();
                    mEncoder = null;
                    if (confirm_encoder != null) {
                        mCodecName = confirm_encoder;
                        mEncoder = MediaCodec.createByCodecName(mCodecName);

                        Logs.d(TAG, "recreateByCodecName: " + mCodecName);
                    } else {
                        mEncoder = MediaCodec.createEncoderByType(mMediaFormat.getString(MediaFormat.KEY_MIME));
                        mCodecName = mEncoder.getCodecInfo().getName();

                        Logs.d(TAG, "recreateByType: " + mCodecName);
                    }
                }

                if (mCallback != null) {
                    mEncoder.setCallback(mCodecCallback, this);
                }

                mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                if (mConfigureCallback != null) {
                    mConfigureCallback.onConfigure(mEncoder.createInputSurface());
                    mSurfaceMode = true;
                } else {
                    mSurfaceMode = false;
                }

                // A freshly configured codec has no suspended state and no valid old indices, so
                // both are cleared, and the code below then calls start.
                mMediaFormatUpdated = false;
                mSuspended = false;

                mInputBufferIndices.clear();
                mOutputBufferIndices.clear();
            }

            // Resuming after doStop does not call start() again. In surface mode the codec is told
            // to accept frames again. In both modes the parked indices are replayed by
            // FLUSH_BUFFER, which this handler runs only after this message returns, so mStarted
            // is already true when doFlushBuffer checks it.
            if (mSuspended) {
                if (mSurfaceMode) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, 0);
                    mEncoder.setParameters(params);
                    sendEmptyMessage(FLUSH_BUFFER);
                } else {
                    sendEmptyMessage(FLUSH_BUFFER);
                }
                mSuspended = false;
            } else {
                // First start after configure. Example: prepare then start gives mSuspended false,
                // so the codec starts; stop then start takes the resume branch above instead.
                mEncoder.start();
            }

            mStarted = true;
            BaseHardEncoder.this.onStart();
        }

        /**
         * Does nothing unless started; the codec keeps running and only delivery is held back.
         */
        private void doStop() {
            if (!mStarted) {
                return;
            }

            if (mIsAudio && mEnctype == 2) {
                mSuspended = true;
                mStarted = false;
                BaseHardEncoder.this.onStop();
                return;
            }

            // In surface mode the suspend parameter makes the codec drop frames from its input
            // surface until the resume in doStart.
            if (mSurfaceMode) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, 1);
                mEncoder.setParameters(params);
            }

            // From here on mCodecCallback parks buffer indices instead of forwarding them, so
            // buffer mode needs no codec parameter.
            mSuspended = true;
            mStarted = false;
            BaseHardEncoder.this.onStop();
        }
    }

    /**
     * Runs on the caller's thread; any failure, such as an index the codec no longer owns, is
     * logged and swallowed, and nothing happens while no codec exists.
     */
    public final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        try {
            if (mEncoder != null) {
                mEncoder.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            }
        } catch (Exception e) {
            Logs.e(tag(), "queueInputBuffer", e);
        }
    }

    /**
     * Releases the buffer without rendering it, which suits an encoder; failures are logged rather
     * than thrown.
     */
    public final void releaseOutputBuffer(int index) {
        try {
            if (mEncoder != null) {
                mEncoder.releaseOutputBuffer(index, false);
            }
        } catch (Exception e) {
            Logs.e(tag(), "releaseOutputBuffer", e);
        }
    }
}
