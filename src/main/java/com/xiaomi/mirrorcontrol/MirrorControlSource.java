/*
 * Wraps one source-side mirror session around a MirrorControl bridge. The constructor creates an
 * option handle, and the option setters and setSourceAudioInfo fill it. startMirror then attaches
 * a reporter and opens the source mirror handle, and WriteStream and the encoder methods act on
 * that handle until closeMirror releases both handles. The public on* and request* methods pass
 * events to the Callback, and startVideo and startAudio decide when onStartCapture fires with the
 * negotiated video values. Calls that need the mirror handle do nothing before startMirror
 * succeeds or after closeMirror.
 */
package com.xiaomi.mirrorcontrol;

import android.util.Log;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.miplay.report.MirrorReporter;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MirrorControlSource {

    private static final String TAG = "MirrorControlSource";

    /**
     * Bridge created once in the constructor; every native call in this class goes through it.
     */
    private MirrorControl mirror ;
    private MirrorMetaInfo mMetaInfo;
    private String  ip;
    private int port ;
    /**
     * Guards runCapture and stopCapture so that onStartCapture and onStopCapture each fire once
     * per start or stop transition.
     */
    private boolean run_capture = false;
    /**
     * Set by startVideo and startAudio. With audio, capture starts only once both flags are set;
     * without audio, it starts as soon as video starts.
     */
    private boolean is_start_video = false;
    private boolean is_start_audio = false;
    private boolean is_stop_video  = false;
    private boolean is_stop_audio  = false;
    /**
     * Native source mirror handle; 0 means startMirror has not produced one or closeMirror has
     * released it.
     */
    private long  mirrorHandler;
    private final Object mWriteLock = new Object();
    private Callback mCallback;
    private boolean hevc ;
    private boolean has_audio;
    /**
     * The support_* values are the limits passed to createSourceMirror. The negotiate_* values
     * start equal to them, the initVideo methods overwrite them, and runCapture reports them.
     */
    private int support_maxwidth = 1080;
    private int support_maxheight = 2400;
    private int support_maxfps = 60 ;
    private int support_maxbitrate = 10*1000*1000 ; //10M 初始值
    private int negotiate_width = 1080 ;
    private int negotiate_height = 2400 ;
    private int negotiate_fps = 60;
    private int negotiate_bitrate = 10*1000*1000 ;
    private MirrorReporter mReporter;
    /**
     * Option handle from createMirrorOption, set once in the constructor; closeMirror zeroes it,
     * after which the option setters and startMirror do nothing.
     */
    private long optionHandle = 0;
    private long mReporterHandle = 0;
    /**
     * The mSourceAudio* values are sent as mirror options only in startMirror, so
     * setSourceAudioInfo must run before it to take effect. The mNegotiateAudio* values are what
     * initAudio reports through onNotifyAudioInfo.
     */
    private int mSourceAudioSamplerate = 48000;
    private int mSourceAudioChannels = 2;
    private int mSourceAudioBitspersample = 16;
    private int mSourceAudioEnctype = 1;   ///AAC
    private int mSourceAudioEncbitrate = 192000;
    private int mSourceAudioBytesPerFrame = 4096;
    private int mNegotiateAudioSampleRate = 48000;
    private int mNegotiateAudioBitsPerSample = 16;
    private int mNegotiateAudioChannels = 2;
    private int mNegotiateAudioEncType = 1;
    private int mNegotiateAudioEncBitrate = 192000;
    private int mNegotiateAudioBytesPerFrame = 4096;
    /**
     * Static, so the last setLogManager call on any instance wins; the weak reference lets the
     * logger be collected once its owner drops it.
     */
    private static WeakReference<MirrorControl.ILogger> sLogger;

    /**
     * Receives capture control and display events; every call to it from this class is skipped
     * when the callback given to the constructor is null.
     */
    public interface Callback
    {
        void onStartCapture(int width, int height, int fps, int bitrate);
        void onInitMimeType(String mimeType);
        void onStopCapture();
        void onRequestIDRFrame();
        void onSliceFrameDone(long pts, int frameType);
        void onDisplayConnected();
        void onDisplayInfo(int what, int extra);
        void onDisplayInfo(int what, int extra, int extra2);
        void onDisplayError(int what, int extra);
        void onDisplayDisconnected();
        void onNotifyAudioInfo(int samplerate, int bitspersample, int channels, int type, int bitrate);
    }

    /**
     * Read only by startMirror, so a change after the source mirror is created does not reach any
     * call in this class.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void WriteStream(boolean isHeader, byte[] bytes, long timestamp)
    {
        // The handle is read and used under mWriteLock, so closeMirror cannot zero it and close the
        // mirror while a write is in progress. A null bytes array throws on bytes.length.
        synchronized (mWriteLock) {
            long tmp = mirrorHandler;
            if(tmp == 0) {
                return ;
            }
            if(mirror == null ) {
                return ;
            }

            mirror.writeData(tmp,isHeader,bytes,bytes.length,timestamp);
        }
    }

    /**
     * Same handle checks and locking as the three-argument overload; delayTime is passed unchanged
     * to writeDataWithDelayTime.
     */
    public void WriteStream(boolean isHeader, byte[] bytes, long timestamp, int delayTime)
    {
        synchronized (mWriteLock) {
            long tmp = mirrorHandler;
            if(tmp == 0) {
                return ;
            }
            if(mirror == null ) {
                return ;
            }

            mirror.writeDataWithDelayTime(tmp,isHeader,bytes,bytes.length,timestamp, delayTime);
        }
    }


    /**
     * Does not need the mirror handle, so it works before startMirror; it returns -1 only when the
     * bridge is missing.
     */
    public int  onBindSocketToNetwork(int sockfd, int type)
    {
        if(mirror != null)
            return mirror.bindSocketToNetwork(sockfd,type) ;

        return -1 ;
    }

    /**
     * Like the other encoder calls below, this reads mirrorHandler once into a local. It returns
     * false when the handle is 0 and otherwise returns the native result.
     */
    public boolean requestIDREncodeMeidaCodec()
    {
        long tmp = mirrorHandler;
        if(tmp == 0)
        {
            return false;
        }

        if(mirror == null )
            return false;

        return mirror.requestIDRNativeEncodeCodec(tmp);
    }

    public boolean createEncodeMeidaCodec()
    {
        long tmp = mirrorHandler;
        if(tmp == 0)
        {
            return false;
        }

        if(mirror == null )
            return false;

        return mirror.createNativeEncodeCodec(tmp);
    }

    /**
     * widthAndHeight and surfaces go to the native call as they are; this class does not check
     * their lengths.
     */
    public boolean startEncodeMeidaCodec(int[] widthAndHeight, Object[] surfaces)
    {
        long tmp = mirrorHandler;
        if(tmp == 0) {
            return false;
        }
        if(mirror == null ) {
            return false;
        }
        return mirror.startWithSurfaceNativeEncodeCodec(tmp, widthAndHeight, surfaces);
    }

    public boolean stopEncodeMeidaCodec()
    {
        long tmp = mirrorHandler;
        if(tmp == 0) {
            return false;
        }
        if(mirror == null ) {
            return false;
        }
        return mirror.stopNativeEncodeCodec(tmp);
    }

    public boolean releaseEncodeMeidaCodec()
    {
        long tmp = mirrorHandler;
        if(tmp == 0) {
            return false;
        }
        if(mirror == null ) {
            return false;
        }
        return mirror.releaseNativeEncodeCodec(tmp);
    }

    /**
     * The bitrate goes straight to the encoder and does not update negotiate_bitrate, so a later
     * onStartCapture still reports the older value.
     */
    public boolean changeBitrateEncodeMeidaCodec(int bitrate)
    {
        long tmp = mirrorHandler;
        if(tmp == 0)
            return false;
        if(mirror == null )
            return false;

        return mirror.changeBitrateNativeEncodeCodec(tmp, bitrate);
    }

    /**
     * Returns null rather than false when no mirror handle is open.
     */
    public String getMirrorFace()
    {
        long tmp = mirrorHandler;
        if( tmp == 0 ) {
            return null;
        }
        if (mirror == null){
            return null;
        }
        return mirror.getMirrorFace(tmp);
    }
    /**
     * Returns -1 when no mirror handle is open; otherwise it returns the native status for the
     * given hdr value.
     */
    public int sendHdrStatus(int hdr)
    {
        long tmp = mirrorHandler;
        if(tmp == 0)
            return -1;
        if(mirror == null )
            return -1;

        return mirror.sendHdrStatus(tmp, hdr);
    }

    /**
     * Marks metaInfo as a source mirror, so a null metaInfo throws here. The support_* and
     * negotiate_* values both start from width, height, fps and bitrate. The one option handle for
     * this object's lifetime is created here, but the mirror itself is not opened until
     * startMirror.
     */
    public MirrorControlSource(MirrorMetaInfo metaInfo,String ip, int port, boolean hevc,
                               int width, int height, int fps, int bitrate,
                               boolean has_audio, MirrorControlSource.Callback callback)
    {
        mMetaInfo = metaInfo;
        mMetaInfo.mirror_type_ = MirrorMetaInfo.MirrorType.SOURCE;
        this.ip = ip ;
        this.port = port ;
        this.hevc = hevc ;
        this.has_audio =has_audio ;
        this.mCallback = callback ;
        this.support_maxwidth = width ;
        this.support_maxheight = height ;
        this.support_maxfps = fps ;
        this.support_maxbitrate = bitrate ;
        this.negotiate_width = width ;
        this.negotiate_height = height ;
        this.negotiate_fps = fps ;
        this.negotiate_bitrate = bitrate ;
        mirror =new MirrorControl() ;
        optionHandle = mirror.createMirrorOption();
        Log.d(TAG, "createMirrorOption optionHandle:" + optionHandle);
    }

    /**
     * Leaves negotiate_bitrate as it is and always announces video/avc.
     */
    public int initVideo(int width, int height, int fps)
    {
        Log.i(TAG, "initVideo width:" + width + " height:" + height + " fps:" + fps);
        this.negotiate_width = width;
        this.negotiate_height = height;
        this.negotiate_fps = fps;
        if( mCallback != null )
            mCallback.onInitMimeType("video/avc");
        return 0;
    }

    /**
     * Picks the codec with a case-insensitive substring test. "video/HEVC" lowers to "video/hevc"
     * and selects video/hevc; any mime without "hevc" selects video/avc. The mime is read only
     * when a callback exists.
     */
    public int initVideo(String mime, int width, int height, int fps)
    {
        Log.i(TAG, "initVideo width:" + width + " height:" + height + " fps:" + fps + " format:" + mime);
        this.negotiate_width = width;
        this.negotiate_height = height;
        this.negotiate_fps = fps;
        if( mCallback != null ) {
            if (mime.toLowerCase().contains("hevc"))
                mCallback.onInitMimeType("video/hevc");
            else
                mCallback.onInitMimeType("video/avc");
        }
        return 0;
    }

    /**
     * Logs the request, then delegates to initVideo with the same arguments.
     */
    private int initVideoCapture( String mime, int width, int height, int fps)
    {
        Log.i(TAG,"init video capture: format=" + mime +
                ", width=" + width +
                ", height=" + height +
                ", fps=" + fps);
        return initVideo(mime, width, height,fps);
    }

    /**
     * Same as initVideo, but it also replaces negotiate_bitrate, so onStartCapture reports the new
     * bitrate.
     */
    public int initVideo2(int width, int height, int fps, int bitrate)
    {
        Log.i(TAG, "initVideo2 width:" + width + " height:" + height + " fps:" + fps + " bitrate:" + bitrate);
        this.negotiate_width = width;
        this.negotiate_height = height;
        this.negotiate_fps = fps;
        this.negotiate_bitrate = bitrate;
        if( mCallback != null )
            mCallback.onInitMimeType("video/avc");
        return 0;
    }

    /**
     * Uses the same mime rule as initVideo(String, ...), plus the bitrate update.
     */
    public int initVideo2(String mime, int width, int height, int fps, int bitrate)
    {
        Log.i(TAG, "initVideo2 width:" + width + " height:" + height + " fps:" + fps + " bitrate:" + bitrate + " format:" + mime);
        this.negotiate_width = width;
        this.negotiate_height = height;
        this.negotiate_fps = fps;
        this.negotiate_bitrate = bitrate;
        if( mCallback != null ) {
            if (mime.toLowerCase().contains("hevc"))
                mCallback.onInitMimeType("video/hevc");
            else
                mCallback.onInitMimeType("video/avc");
        }
        return 0;
    }

    private int initVideoCapture2(String mime, int width, int height, int fps, int bitrate)
    {
        Log.i(TAG,"init video capture: format=" + mime +
                ", width=" + width +
                ", height=" + height +
                ", fps=" + fps +
                ", bitrate=" + bitrate);
        return initVideo2(mime, width, height, fps,bitrate);
    }

    /**
     * pauseVideo and resumeVideo only return 0; the *Capture wrappers log and return that value.
     */
    public int pauseVideo()
    {
        return 0 ;
    }

    public int pauseVideoCapture()
    {
        Log.i(TAG,"pause video capture" );
        return pauseVideo();
    }

    public int resumeVideo()
    {
        return 0 ;
    }

    public int resumeVideoCapture()
    {
        Log.i(TAG,"resume video capture" );
        return resumeVideo();
    }

    public int initAudio()
    {
        return 0 ;
    }

    /**
     * Maps the mime to an encoding code: "audio/raw" gives 2, "audio/mp4a-latm" gives 1, and any
     * other string keeps the previous code. The reported bitrate is mNegotiateAudioEncBitrate,
     * which nothing in this class reassigns, so it stays 192000.
     */
    public int initAudio( String mime, int channels, int bits, int samplerate)
    {
        mNegotiateAudioSampleRate = samplerate;
        mNegotiateAudioChannels = channels;
        mNegotiateAudioBitsPerSample = bits;
        if (mime.equals("audio/raw")) {
            mNegotiateAudioEncType = 2;
        } else if (mime.equals("audio/mp4a-latm")) {
            mNegotiateAudioEncType = 1;
        }
        if (mCallback != null) {
            mCallback.onNotifyAudioInfo(mNegotiateAudioSampleRate, mNegotiateAudioBitsPerSample,
                    mNegotiateAudioChannels, mNegotiateAudioEncType, mNegotiateAudioEncBitrate);
        }
        return 0;
    }

    private int initAudioCapture( String mime, int channels, int bits, int samplerate)
    {
        Log.i(TAG,"init audio capture, channel=" + channels +
                " bits="+bits+
                " samplerate="+samplerate+
                " format="+mime);
        return initAudio(mime, channels, bits, samplerate) ;
    }

    /**
     * Only logs; channelMask and encBitrate are not stored, and the negotiated audio fields stay
     * unchanged.
     */
    private int initAudioCapture( String mime, int channels, int bits, int samplerate, int channelMask, int encBitrate)
    {
        Log.i(TAG,"init audio capture, channel=" + channels +
                " bits="+bits+
                " samplerate="+samplerate+
                " channelMask="+channelMask+
                " encBitrate:" + encBitrate +
                " format="+mime);
        return 0 ;
    }

    public int pauseAudio()
    {
        return 0 ;
    }

    /**
     * The int argument is ignored.
     */
    public int pauseAudioCapture(int tmp)
    {
        Log.i(TAG,"pause audio capture" );
        return pauseAudio();
    }

    public int resumeAudio()
    {
        return 0 ;
    }

    public int resumeAudioCapture(int tmp)
    {
        Log.i(TAG,"resume audio capture" );
        return resumeAudio();
    }



    public  void closeMirror( )
    {
        Log.i(TAG, "close mirror");
        long tmp = mirrorHandler ;
        // Does nothing once both handles have been released.
        if(tmp == 0 && optionHandle == 0)
            return ;

        if(mirror == null )
            return ;

        // The mirror handle is zeroed under the write lock before the source mirror is closed, and
        // the source mirror is closed before the option handle it was created with is released.
        // The option handle is then zeroed, so every later call becomes a no-op. startMirror also
        // returns false from then on, because createMirrorOption runs only in the constructor.
        synchronized (mWriteLock) {
            mirrorHandler = 0 ;
        }
        if(tmp != 0)
            mirror.closeSourceMirror(tmp);
        Log.d(TAG, "closeMirrorOption optionHandle:" + optionHandle);
        mirror.releaseMirrorLogInfo(optionHandle);
        mirror.closeMirrorOption(optionHandle);

        // mReporter is null when startMirror never reached its creation; that case logs an error
        // but still finishes the release.
        if (mReporter != null) {
            mReporter.uninit();
        } else {
            Log.e(TAG, "mirror report null");
        }
        // Dropping mReporter makes updateMetaInfoField a no-op from here on.
        mirrorHandler = 0 ;
        optionHandle = 0;
        mReporter = null;
    }

    /**
     * Only logs; the teardown is done by closeMirror.
     */
    public void close(){
        Log.d(TAG,"close mirror");
    }

    /**
     * The order matters. The source audio options and log info go onto the option handle, then a
     * MirrorReporter is initialised with that handle and attached as an option object, and only
     * then is the source mirror created with the support_* limits and started. If
     * startSourceMirror fails, the nonzero handle stays in mirrorHandler and closeMirror still
     * closes it.
     */
    public boolean startMirror( )
    {
        Log.i(TAG,"start mirror");

        if(optionHandle != 0) {
            if(mirror != null ) {
                mirror.setMirrorOption(optionHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_SAMPLERATE, mSourceAudioSamplerate);
                mirror.setMirrorOption(optionHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_CHANNELS, mSourceAudioChannels);
                mirror.setMirrorOption(optionHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_BITSPERSAMPLE, mSourceAudioBitspersample);
                mirror.setMirrorOption(optionHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_ENCTYPE, mSourceAudioEnctype);
                mirror.setMirrorOption(optionHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_BITRATE, mSourceAudioEncbitrate);
                mirror.setMirrorOption(optionHandle, IMirrorCommon.Audio_BytesPerFrame, mSourceAudioBytesPerFrame);

                mirror.setMirrorLogInfo(optionHandle, optionHandle);

                mReporter = new MirrorReporter();
                Object reporterObject = mReporter.init(optionHandle, mMetaInfo);
                mirror.setMirrorOptionObject(optionHandle, IMirrorCommon.Report_AndroidReporter, reporterObject);

                mirrorHandler = mirror.createSourceMirror(this, ip, port, hevc, support_maxwidth, support_maxheight, support_maxfps, support_maxbitrate, optionHandle);
                if(mirrorHandler!=0) {
                    return mirror.startSourceMirror(mirrorHandler);
                }
            }
        }
		return false;
    }

    /**
     * Ignored once closeMirror has released the option handle. Before startMirror, the value is
     * set on the handle that startMirror later passes to createSourceMirror.
     */
    public void setMirrorSourceOption(int optionType, int param) {
        if(mirror != null ) {
            if(optionHandle != 0) {
                mirror.setMirrorOption(optionHandle, optionType, param);
            }
        }
    }

    /**
     * data and len are passed on as given; nothing here checks that len fits data.
     */
    public void setMirrorSourceOption(int optionType, byte[] data, int len) {
        if(mirror != null ) {
            if(optionHandle != 0) {
                mirror.setMirrorOptionByte(optionHandle, optionType, data, len);
            }
        }
    }

    public void setMirrorSourceOption(int optionType, String string) {
        if(mirror != null ) {
            if(optionHandle != 0) {
                mirror.setMirrorOptionString(optionHandle, optionType, string);
            }
        }
    }

    /**
     * Routes through onRequestEncodeIDRFrame, so both entry points end in
     * Callback.onRequestIDRFrame.
     */
    public void requestEncodeIDRFrame()
    {
        Log.i(TAG,"requestEncodeIDRFrame");
        onRequestEncodeIDRFrame();
    }

    public void onRequestEncodeIDRFrame()
    {
        if( mCallback != null )
            mCallback.onRequestIDRFrame();
        return ;
    }

    public void onSliceFrameDone(long pts, int frameType)
    {
        if(mCallback != null)
            mCallback.onSliceFrameDone(pts, frameType);
    }

    /**
     * Same as onSliceFrameDone; pts and frameType are not inspected here.
     */
    public void requestSliceFrameDone(long pts, int frameType)
    {
        onSliceFrameDone(pts, frameType);
    }

    /**
     * width, height and flags are only logged, with flags in hex (255 logs as 0xff); the callback
     * gets no arguments.
     */
    public void onDisplayConnected(int width, int height, int flags) {
        Log.w(TAG, "onDisplayConnected " + width + " x " + height + " 0x" + Integer.toHexString(flags));
        if( mCallback != null )
            mCallback.onDisplayConnected();
    }

    public void onDisplayDisconnected() {
        Log.w(TAG, "onDisplayDisconnected");
        if( mCallback != null )
            mCallback.onDisplayDisconnected();
    }

    public void onDisplayError(int error, int sub_error) {
        Log.w(TAG, "onDisplayError " + error);
        if( mCallback != null )
            mCallback.onDisplayError(error, sub_error);
    }

    /**
     * The two-int form goes to the two-argument Callback.onDisplayInfo.
     */
    public void onDisplayInfo(int status, int rotation) {
        Log.w(TAG, "onDisplayInfo " + status);
        if( mCallback != null )
            mCallback.onDisplayInfo(status, rotation);
    }

    /**
     * The three-int form goes to the three-argument Callback.onDisplayInfo.
     */
    public void onDisplayInfo(int path_info_num, int content_frame_rate, int screen_frame_rate) {
        Log.w(TAG, "onDisplayInfo " + path_info_num);
        if( mCallback != null )
            mCallback.onDisplayInfo(path_info_num, content_frame_rate, screen_frame_rate);
    }

    /**
     * Fires onStartCapture with the negotiate_* values only when run_capture changes from false to
     * true, so repeated calls from startVideo and startAudio report once.
     */
    public void runCapture()
    {
        if( run_capture == false) {
            run_capture = true ;
            if(mCallback != null)
                mCallback.onStartCapture(negotiate_width, negotiate_height,negotiate_fps,negotiate_bitrate);
        }
    }

    /**
     * Fires onStopCapture only if capture was running, so stopping video and then audio reports
     * once.
     */
    public void stopCapture()
    {
        if( run_capture == true) {
            run_capture = false ;
            if(mCallback != null)
                mCallback.onStopCapture();
        }
    }



    /**
     * Without audio, capture starts here at once. With audio, it waits for both halves. If
     * startAudio ran first, is_start_audio is already true and capture starts here. If startVideo
     * runs first, it only sets is_start_video, and the later startAudio call starts capture.
     */
    public int startVideo()
    {
        if( has_audio == false)
        {
            runCapture();
        }
        is_start_video = true;
        if( is_start_audio == true )
        {
            runCapture();
        }

        return 0 ;
    }

    public int startVideoCapture()
    {
        Log.i(TAG,"start video capture" );
        return startVideo();
    }


    public int stopVideo()
    {
        stopCapture();
        return 0 ;
    }

    public int stopVideoCapture( )
    {
        Log.i(TAG,"stop video capture" );
        return stopVideo();
    }

    /**
     * Ignored entirely when has_audio is false, so is_start_audio stays false.
     */
    public int startAudio()
    {
        if( has_audio == false)
        {
            return 0;
        }
        is_start_audio = true;
        if( is_start_video == true )
        {
            runCapture();
        }

        return 0 ;
    }

    public int startAudioCapture()
    {
        Log.i(TAG,"start audio capture" );
        return startAudio();
    }


    /**
     * Without audio this never stops capture, which leaves stopVideo as the only stop path.
     */
    public int stopAudio()
    {

        if( has_audio == false)
        {
            return 0;
        }
        stopCapture();
        return 0 ;
    }

    public int stopAudioCapture( )
    {
        Log.i(TAG,"stop audio capture" );
        return stopAudio();
    }

    /**
     * The values are only stored here; startMirror sends them as options. The audio_bitrare
     * argument is stored in mSourceAudioBitspersample.
     */
    public void setSourceAudioInfo(int audio_samplerate, int audio_bitrare, int audio_channel, int audio_enctype,
                                   int audio_encbitrate, int audio_bytesperframe) {
        this.mSourceAudioSamplerate = audio_samplerate;
        this.mSourceAudioChannels = audio_channel;
        this.mSourceAudioBitspersample = audio_bitrare;
        this.mSourceAudioEnctype = audio_enctype;
        this.mSourceAudioEncbitrate = audio_encbitrate;
        this.mSourceAudioBytesPerFrame = audio_bytesperframe;
    }


    /**
     * Copies the low 8 bits of each char and appends a zero byte, so "ab" becomes {0x61, 0x62,
     * 0x00}, three bytes long. A char above 0xFF keeps only its low byte, and a null s throws.
     */
    public static byte[] toUtf8String(String s) {
        byte[] buf = new byte[s.length()+1];
        for(int i = 0; i < s.length() ; i++) {
            buf[i] = (byte)s.charAt(i);
        }
        buf[s.length()] = (byte)0;
        Log.i(TAG, "buf len:"+buf.length );
        return buf;
    }

    /**
     * Also gives the same reference to MirrorControl.sLogger, so both classes log through one
     * shared weak reference.
     */
    public void setLogManager(MirrorControl.ILogger manager) {
        sLogger = new WeakReference<>(manager);
        MirrorControl.sLogger = sLogger;
    }

    /**
     * Forwarded only while a reporter exists, that is between startMirror and closeMirror.
     */
    public void updateMetaInfoField(Map.Entry<String, Object> field) {
        if (mReporter != null) {
            mReporter.updateMetaInfoField(field);
        }
    }
}
