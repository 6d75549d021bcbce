/*
 * Gives Java access to a native mirroring library that is loaded once when the class initializes.
 * Its native methods create, configure, start, pause and close video and audio mirror sessions and
 * encoder codecs. Each create call returns a long handle, and every later call on that session
 * passes the same handle back. A mirror option object made by createMirrorOption is filled through
 * the setMirrorOption calls and then handed to a create call as optionHandle. Log output from all
 * instances goes through one static, weakly held logger. Two Java helpers bind a raw socket to a
 * network and map an audio channel count to a mask code.
 */
package com.xiaomi.mirrorcontrol;

import android.annotation.SuppressLint;
import android.view.Surface;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MirrorControl {
    private static final String TAG = "MirrorControl";

    static {
        // If the library cannot be loaded, class initialization fails, and no native method of
        // this class can be called.
        System.loadLibrary("mirror-jni");
    }

    /**
     * Receives each message passed to log(), with the level and tag unchanged.
     */
    public interface ILogger {
        void log(int level, String tag, String msg);
    }

    /**
     * Set by the last setLogManager call on any control. Held weakly, so this class never keeps
     * the logger alive; once the logger is collected, log calls are silently dropped.
     */
    static WeakReference<ILogger> sLogger;

    /**
     * Because this method is static, callers need no instance to log. No logger registered means
     * no output anywhere, not even a fallback.
     */
    public static void log(int level, String tag, String msg) {
        if (sLogger != null && sLogger.get() != null) {
            sLogger.get().log(level, tag, msg);
        }
    }

    // Wraps the raw socket fd in a FileDescriptor and binds it through the hidden NetworkUtils API.
    @SuppressLint("BlockedPrivateApi")
    public int bindSocketToNetwork(int sockfd, int handleId) {
        try {
            FileDescriptor fileDescriptor = new FileDescriptor();
            {
                // The descriptor field is private, so access must be forced. If the platform
                // refuses this reflection, the catch below returns -1.
                Field field = FileDescriptor.class.getDeclaredField("descriptor");
                field.setAccessible(true);
                field.setInt(fileDescriptor, sockfd);
            }

            Class<?> netUtilCls = Class.forName("android.net.NetworkUtils");
            Method method = netUtilCls.getDeclaredMethod("bindSocketToNetwork", FileDescriptor.class,
                    int.class);
            // The target method is static, so the receiver is null and the boxed Integer result is
            // unboxed. Any failure in lookup, access or the call itself returns -1, so callers
            // cannot tell these failures apart.
            return (int) method.invoke(null, fileDescriptor, handleId);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The sink class in this document treats a returned handle of 0 as failure.
     */
    public native long createSourceMirror(Object listener, String localAddr, int sinkProtocolVersion,
            boolean secure, int fps, int bitrate, int width, int height, long optionHandle);

    public native boolean startSourceMirror(long handle);

    public native boolean pauseSourceMirror(long handle, int status);

    public native boolean resumeSourceMirror(long handle, int status, long optionHandle);

    public native boolean closeSourceMirror(long handle);

    public native long createSinkMirror(Object listener, String serverAddr, int sourceProtocolVersion,
            boolean secure, Surface surface, long optionHandle);

    public native boolean startSinkMirror(long handle);

    public native boolean stopSinkMirror(long handle);

    public native boolean closeSinkMirror(long handle);

    public native int sendHdrStatus(long handle, int status);

    public native String getMirrorFace(long handle);

    public native int setDeviceInfo(long handle, int keyId, int value);

    public native long createMirrorAudioSource(Object listener, String localAddr, int channels,
            int sampleRate, int bitsPerSample, int bitrate, int format, int encodeBitrate,
            long optionHandle);

    public native long createMirrorAudioSink(Object listener, String serverAddr, int timeout,
            long optionHandle);

    public native boolean writeData(long handle, boolean type, byte[] stream, int length,
            long timestamp);

    public native boolean createNativeEncodeCodec(long handle);

    public native boolean changeBitrateNativeEncodeCodec(long handle, int bitrate);

    public native boolean requestIDRNativeEncodeCodec(long handle);

    public native boolean stopNativeEncodeCodec(long handle);

    public native boolean releaseNativeEncodeCodec(long handle);

    public native boolean updateOutputSurface(long codec, Surface surface);

    public native boolean writeDataWithDelayTime(long handle, boolean type, byte[] stream, int length,
            long timestamp, int presentationTimeUs);

    /**
     * The returned handle must be released with closeMirrorOption once the session that used it is
     * closed.
     */
    public native long createMirrorOption();

    public native boolean setMirrorOption(long handle, int optionType, int optionValue);

    public native boolean setMirrorOptionString(long handle, int optionType, String optionValue);

    public native boolean setMirrorOptionByte(long handle, int optionType, byte[] optionValue,
            int len);

    public native boolean setMirrorOptionObject(long handle, int optionType, Object optionValue);

    public native void setMirrorLogInfo(long handle, long logHandler);

    public native boolean closeMirrorOption(long handle);

    public native void releaseMirrorLogInfo(long handle);

    public native boolean openMirrorLog(long logHandler);

    public native boolean closeMirrorLog();

    public native boolean startWithSurfaceNativeEncodeCodec(long handle, int[] value1,
            Object[] value2);

    public native boolean releaseVideoCodec(long handle);

    /**
     * Maps a channel count to a mask code: 1 gives 1, 6 gives 4, 8 gives 32, 10 gives 64 and 12
     * gives 128. Any other count, including 2, 0 or a negative value, keeps the default of 2.
     */
    public int guessMiPlayChannelMaskFromChannel(int audioChannels) {
        int audioChannelMask = 2;
        switch (audioChannels) {
            case 1:
                audioChannelMask = 1;
                break;
            case 6:
                audioChannelMask = 4;
                break;
            case 8:
                audioChannelMask = 32;
                break;
            case 10:
                audioChannelMask = 64;
                break;
            case 12:
                audioChannelMask = 128;
                break;
        }
        return audioChannelMask;
    }
}
