/*
 * Wraps a MirrorControl instance to run an audio mirror source over two native handles: an option
 * handle created in the constructor and a source handle created by startAudioSource. Options and
 * the reporter are attached to the option handle before the source is created with it; the source
 * is then started, fed by WriteStream, paused or resumed, and torn down by closeAudioSource, which
 * also releases the option handle and reporter. The initAudio overloads record a negotiated
 * format, which startAudio passes to the AudioSourceCallback. The on* methods pass display events
 * on to that same callback.
 */
package com.xiaomi.mirrorcontrol;

import android.util.Log;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.miplay.report.MirrorReporter;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MirrorControlAudioSource {
    private  static final String TAG = "MirrorControlAudioSource";
    /**
     * Set by startAudio and cleared by stopAudio, so each start or stop callback fires once per
     * transition.
     */
    private boolean is_start_audio = false;

    /**
     * Zero means no native source exists. Every source call checks it, and closeAudioSource zeroes
     * it before closing.
     */
    private long mirrorHandler = 0;
    /**
     * Created in the constructor. The option setters do nothing while it is zero, and only
     * closeAudioSource resets it.
     */
    private long optionHandle = 0;
    private MirrorControl mirror;

    private int mAudioSampleRate = 8000;
    private int mAudioBitsPerSample = 16;
    private int mAudioChannels = 2;
    private int mAudioEncType = 2;
    /**
     * The constructor always overwrites this with its encodeBitrate argument.
     */
    private int mAudioEncBitrate = mAudioSampleRate * mAudioChannels * mAudioBitsPerSample;
    private int mAudioBytesPerFrame = 640;
    private String ip;
    private int port;
    private AudioSourceCallback mCallback;

    /**
     * Static, so a logger set through any instance replaces it for all of them and for
     * MirrorControl.
     */
    private static WeakReference<MirrorControl.ILogger> sLogger;
    private MirrorReporter mReporter;
    private MirrorMetaInfo mMetaInfo;

    /**
     * The mNegotiate* fields describe the format reported to the callback, separate from the
     * mAudio* values used to create the native source.
     */
    private int mNegotiateAudioSampleRate = 8000;
    private int mNegotiateAudioBitsPerSample = 16;
    private int mNegotiateAudioChannels = 2;
    private int mNegotiateAudioEncType = 2;
    /**
     * Also built from the mAudio* defaults, so it is 256000. The six-argument initAudio replaces
     * it with the caller's bitrate, and startAudio reports this value.
     */
    private int mNegotiateAudioEncBitrate = mAudioSampleRate * mAudioChannels * mAudioBitsPerSample;
    private int mNegotiateAudioBytesPerFrame = 640;
    private int mNegotiateAudioChannelMask = 2;

    public interface AudioSourceCallback {
        /**
         * called when audio capture stops
         */
        void onStopAudioSource();
        /**
         * called with display information
         */
        void onDisplayInfo(int err, int info);
        /**
         * called when display connects
         */
        void onDisplayConnected();
        /**
         * called when display disconnect
         */
        void onDisplayDisconnected();
        /**
         * called when display reports an error
         */
        void onDisplayError(int type, int error);


        /**
         * called with display information
         */
        void onDisplayInfo(int err, int info, int param);

        /**
         * called when audio capture starts, with the negotiated audio format
         */
        void onStartAudioSource(int sampleRate, int bitsPerSample, int channels, int encodeType,
                int encodeBitrate, int channelMask);

    }

    /**
     * Logs the full format, then delegates to the six-argument initAudio.
     */
    private int initAudioCapture(String mime, int channels, int bitsPerSample, int sampleRate, int channelMask, int encodeBitrate) {
        Log.i(TAG, "init audio capture, channel=" + channels + " bits=" + bitsPerSample + " samplerate=" + sampleRate + " channelMask=" + channelMask + " encBitrate:" + encodeBitrate + " format=" + mime);
        return initAudio(mime, channels, bitsPerSample, sampleRate, channelMask, encodeBitrate);
    }

    /**
     * Logs, then delegates to the four-argument initAudio, which derives the channel mask itself.
     */
    private int initAudioCapture(String mime, int channels, int bitsPerSampe, int samplerate) {
        Log.i(TAG, "init audio capture, channel=" + channels +
                " bits=" + bitsPerSampe +
                " samplerate=" + samplerate + " format=" + mime);
        return initAudio(mime,channels,bitsPerSampe,samplerate);
    }

    public int startAudioCapture() {
        Log.i(TAG, "start audio capture");
        return startAudio();
    }

    /**
     * Always returns 0, because resumeAudio does nothing else.
     */
    public int resumeAudioCapture(int currentSeq) {
        Log.i(TAG, "resume audio capture");
        return resumeAudio();
    }

    public int pauseAudioCapture(int currentSeq) {
        Log.i(TAG, "pause audio capture");
        return pauseAudio();
    }

    public int stopAudioCapture() {
        Log.i(TAG, "stop audio capture");
        return stopAudio();
    }

    /**
     * Leaves mNegotiateAudioEncBitrate unchanged. The channel mask comes from MirrorControl's
     * mapping of the channel count. Always returns 0.
     */
    public int initAudio(String mime, int channels, int bitsPerSample, int sampleRate) {
        mNegotiateAudioSampleRate = sampleRate;
        mNegotiateAudioBitsPerSample = bitsPerSample;
        mNegotiateAudioChannels = channels;
        if (mirror != null)
        {
            mNegotiateAudioChannelMask = mirror.guessMiPlayChannelMaskFromChannel(channels);
            Log.i(TAG, "initAudio, channel=" + channels + " channelMask=" + mNegotiateAudioChannelMask );
        }

        // Maps the MIME type to an encoder code: raw 2, AAC LATM 1, mihc 8. Any other type keeps
        // the previous code, and a null mime throws NullPointerException.
        if (mime.equals("audio/raw"))
        {
            mNegotiateAudioEncType = 2;
        }
        else if (mime.equals("audio/mp4a-latm"))
        {
            mNegotiateAudioEncType = 1;
        }
        else if (mime.equals("audio/mihc"))
        {
            mNegotiateAudioEncType = 8;
        }
        return 0;
    }


    /**
     * Unlike the four-argument form, the caller supplies the channel mask and bitrate directly.
     */
    public int initAudio(String mime, int channels, int bitsPerSampe, int samplerate, int channelMask, int encodeBitrate) {
        mNegotiateAudioSampleRate = samplerate;
        mNegotiateAudioChannels = channels;
        mNegotiateAudioBitsPerSample = bitsPerSampe;
        mNegotiateAudioChannelMask = channelMask;
        mNegotiateAudioEncBitrate = encodeBitrate;

        if (mime.equals("audio/raw"))
        {
            mNegotiateAudioEncType = 2;
        }
        else if (mime.equals("audio/mp4a-latm"))
        {
            mNegotiateAudioEncType = 1;
        }
        else if (mime.equals("audio/mihc"))
        {
            mNegotiateAudioEncType = 8;
        }

        return 0;
    }

    public int pauseAudio() {
        return 0;
    }

    public int resumeAudio() {
        return 0;
    }

    /**
     * A second call before stopAudio returns 0 without calling the callback again.
     */
    public int startAudio() {
        Log.i(TAG, "startAudio");
        if(is_start_audio) return 0;
        is_start_audio = true;
        if (mCallback != null) {
            mCallback.onStartAudioSource(mNegotiateAudioSampleRate,
                    mNegotiateAudioBitsPerSample, mNegotiateAudioChannels, mNegotiateAudioEncType, mNegotiateAudioEncBitrate, mNegotiateAudioChannelMask);
        }

        return 0;
    }

    /**
     * Returns 0 without calling the callback if audio was not started.
     */
    public int stopAudio() {
        if(!is_start_audio) return 0;
        is_start_audio = false;
        if (mCallback != null) {
            mCallback.onStopAudioSource();
        }

        return 0;
    }

    /**
     * Returns -1 when there is no MirrorControl; otherwise returns the bind result.
     */
    public  int 	onBindSocketToNetwork(int socket, int networkHandle) {
        if (mirror != null) {
            return mirror.bindSocketToNetwork(socket, networkHandle);
        } else {
            return -1;
        }
    }


    /**
     * This instance is passed to createMirrorAudioSource. These handlers log, then forward to
     * mCallback when it is non-null.
     */
    public void onDisplayInfo(int err, int info) {
        Log.w(TAG, "onDisplayInfo " + err);
        if (mCallback != null) {
            mCallback.onDisplayInfo(err, info);
        }
    }

    public void onDisplayInfo(int err, int info, int param) {
        Log.w(TAG, "onDisplayInfo " + err);
        if (mCallback != null) {
            mCallback.onDisplayInfo(err, info, param);
        }
    }

    /**
     * Size and function flags are only logged; the callback receives no arguments.
     */
    public void onDisplayConnected(int width, int height, int function) {
        Log.w(TAG, "onDisplayConnected " + width + " x " + height + " 0x" + Integer.toHexString(function));
        if (mCallback != null) {
            mCallback.onDisplayConnected();
        }
    }

    public void onDisplayDisconnected() {
        Log.w(TAG, "onDisplayDisconnected");
        if (mCallback != null) {
            mCallback.onDisplayDisconnected();
        }
    }

    public void onDisplayError(int type, int error) {
        Log.w(TAG, "onDisplayError " + type);
        if (mCallback != null) {
            mCallback.onDisplayError(type, error);
        }
    }

    /**
     * Sets the caller's metaInfo to SOURCE, so a null metaInfo throws. The format arguments are
     * stored for startAudioSource and are not reported to the callback.
     */
    public MirrorControlAudioSource(MirrorMetaInfo metaInfo, String devIp, int port, int sampleRate, int bitsPerSample,
                                    int channels, int encodeType, int encodeBitrate, AudioSourceCallback callback) {
        mMetaInfo = metaInfo;
        mMetaInfo.mirror_type_ = MirrorMetaInfo.MirrorType.SOURCE;
        ip = devIp;
        this.port = port;
        mAudioSampleRate = sampleRate;
        mAudioBitsPerSample = bitsPerSample;
        mAudioChannels = channels;
        mAudioEncType = encodeType;
        mAudioEncBitrate = encodeBitrate;
        mCallback = callback;
        mirror = new MirrorControl();
        optionHandle = mirror.createMirrorOption();
        Log.d(TAG, "createMirrorOption optionHandle:" + optionHandle);
    }

    /**
     * Narrows each char to one byte and appends a zero terminator; for example, "ab" gives three
     * bytes, 'a', 'b', 0.
     */
    public static byte[] toUtf8String(String str) {
        byte[] buf = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++) {
            buf[i] = (byte)str.charAt(i);
        }
        buf[str.length()] = 0;
        Log.i(TAG, "buf len:" + buf.length);
        return buf;
    }

    /**
     * Silently drops data while no source exists. The full buffer length is passed as the byte
     * count.
     */
    public void WriteStream(boolean isAudio, byte[] buffer, long timeStamp) {
        if (mirrorHandler != 0 && mirror != null) {
            mirror.writeData(mirrorHandler, isAudio, buffer, buffer.length, timeStamp);
        }
        return;
    }

    public void close() {
        Log.d(TAG, "close mirror");
    }

    /**
     * Order matters: bytes per frame, log info and the reporter are set on the option handle
     * before the source is created with it. Returns false if the option handle is zero or creation
     * returns a zero handle; otherwise returns the start result.
     */
    public boolean startAudioSource() {

        Log.i(TAG, "start AudioSource");

        toUtf8String(ip);
        Log.i("MirrorControlAudioSource", "mAudioSampleRate:" + mAudioSampleRate + " mAudioBitsPerSample:" + mAudioBitsPerSample);
        Log.i("MirrorControlAudioSource", "mAudioChannels:" + mAudioChannels + " mAudioEncType:" + mAudioEncType);
        Log.i("MirrorControlAudioSource", "mAudioEncBitrate:" + mAudioEncBitrate + " mAudioBytesPerFrame:" + mAudioBytesPerFrame);
        if (optionHandle != 0 && mirror != null) {
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Audio_BytesPerFrame, mAudioBytesPerFrame);
            mirror.setMirrorLogInfo(optionHandle, optionHandle);
        mReporter = new MirrorReporter();
        Object reporterObject = mReporter.init(optionHandle, mMetaInfo);
            mirror.setMirrorOptionObject(optionHandle,IMirrorCommon.Report_AndroidReporter,reporterObject);

            mirrorHandler = mirror.createMirrorAudioSource(this, ip, port, mAudioSampleRate,
                    mAudioBitsPerSample, mAudioChannels, mAudioEncType, mAudioEncBitrate, optionHandle);
            if (mirrorHandler != 0) {
                return mirror.startSourceMirror(mirrorHandler);
            }
        }
        return  false;
    }

    /**
     * The option handle and reporter are released only when a source exists. Without one, the
     * option handle stays open for later setters.
     */
    public void closeAudioSource() {
        Log.i(TAG,"close AudioSource");
        if (mirrorHandler != 0 && mirror != null) {
            // The field is cleared before closing, so calls made during teardown see no source.
            long tmp = mirrorHandler;
            mirrorHandler = 0;
            mirror.closeSourceMirror(tmp);
            Log.d(TAG, "closeMirrorOption optionHandle:" + optionHandle);
            mirror.releaseMirrorLogInfo(optionHandle);
            mirror.closeMirrorOption(optionHandle);
            if(mReporter != null){
                mReporter.uninit();
            }else{
                Log.e(TAG, "mirror report null");
            }
            optionHandle = 0;
            mReporter = null;
        }
    }

    public boolean pauseAudioSource() {
        Log.i(TAG,"pause AudioSource");
        if (0 != mirrorHandler && mirror != null) {
            return mirror.pauseSourceMirror(mirrorHandler, 0);
        }
        return false;
    }

    public boolean resumeAudioSource() {
        Log.i(TAG,"resume AudioSource");
        if (0 != mirrorHandler && mirror != null) {
            return mirror.resumeSourceMirror(mirrorHandler, 0, 0);
        }
        return false;
    }

    /**
     * Returns null when no source exists.
     */
    public String getMirrorFace() {
        if (mirrorHandler != 0 && mirror != null) {
            return mirror.getMirrorFace(mirrorHandler);
        }
        return null;
    }

    public void setLogManager(MirrorControl.ILogger logger) {
        sLogger = new WeakReference<>(logger);
        MirrorControl.sLogger = sLogger;
    }

    /**
     * Does nothing until startAudioSource creates the reporter, and again after closeAudioSource
     * clears it.
     */
    public void updateMetaInfoField(Map.Entry<String, Object> entry){
        if(mReporter != null){
            mReporter.updateMetaInfoField(entry);
        }
    }

    /**
     * Does nothing once closeAudioSource has zeroed the option handle.
     */
    public void setAudioSourceOption(int key, int value) {
        if (mirror != null && optionHandle != 0) {
            mirror.setMirrorOption(optionHandle, key, value);
        }
    }

    public void setAudioSourceOption(int key, String value) {
        if (mirror != null && optionHandle != 0) {
            mirror.setMirrorOptionString(optionHandle, key, value);
        }
    }

    public void setAudioSourceOption(int key, byte[] value, int count) {
        if (mirror != null && optionHandle != 0) {
            mirror.setMirrorOptionByte(optionHandle, key, value, count);
        }
    }

    /**
     * Read only by startAudioSource, so a change takes effect on the next source creation.
     */
    public void setPort(int port) { this.port = port; }
    /**
     * Written to the option handle as Audio_BytesPerFrame in startAudioSource.
     */
    public void setSourceAudioInfo(int mAudioBytesPerFrame){  this.mAudioBytesPerFrame = mAudioBytesPerFrame;}
}
