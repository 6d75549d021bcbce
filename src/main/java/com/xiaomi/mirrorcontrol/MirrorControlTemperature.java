/*
 * Keeps one process-wide temperature monitor backed by the mirror-jni native library. Registering
 * a callback starts a native handle, and the public refresh methods push temperature and source
 * size to that handle while it is nonzero. Unregistering stops the handle. The private static
 * methods go through Get(), so their temperature queries and limit lists reach the singleton's
 * callback.
 */
package com.xiaomi.mirrorcontrol;

import com.xiaomi.mirrorcontrol.utils.MirrorControlLimits;
import com.xiaomi.mirrorcontrol.utils.MirrorControlTemperatureCallback;

import java.util.List;

/**
 * 用于监听设备温度变化，用于投屏场景温度调控的功能
 */
public class MirrorControlTemperature {

    static {
        System.loadLibrary("mirror-jni");
    }

    private native long start();
    private native void stop(final long handler);

    private native void refreshTemperature(final long handler, final double temperature);
    private native void refreshMirrorSourceInfo(final long handler, final int width, final int height);
    public void refreshTemperature(final double temperature) {
        if (mHandle == 0) {
            return;
        }
        refreshTemperature(mHandle, temperature);
    }
    public void refreshMirrorSourceInfo(final int width, final int height) {
        if (mHandle == 0) {
            return;
        }
        refreshMirrorSourceInfo(mHandle, width, height);
    }

    /**
     * Succeeds only when nothing is registered; a second registration returns false until
     * unregisterTemperatureCallback runs. The callback is stored before start() is called.
     */
    public boolean registerTemperatureCallback(final MirrorControlTemperatureCallback callback) {
        if (mCallback == null && mHandle == 0) {
            mCallback = callback;
            mHandle = start();
            return true;
        }
        return false;
    }

    /**
     * stop runs only for a nonzero handle; calling this again just clears fields that are already
     * empty.
     */
    public void unregisterTemperatureCallback() {
        if (mHandle != 0) {
            stop(mHandle);
        }
        mHandle = 0;
        mCallback = null;
    }

    private volatile MirrorControlTemperatureCallback mCallback = null;

    private static MirrorControlTemperature sInstance;
    public static synchronized MirrorControlTemperature Get(){
        if(sInstance == null){
            sInstance = new MirrorControlTemperature();
        }
        return sInstance;
    }

    private volatile long mHandle = 0;

    /**
     * Returns 0.0 when no callback is registered.
     */
    private double getMirrorDeviceTemperature() {
        if (mCallback != null) {
            return mCallback.getDeviceTemperature();
        }
        return 0.0;
    }

    private static double getStaticMirrorDeviceTemperature() {
        return Get().getMirrorDeviceTemperature();
    }

    private void notifyMirrorControlTemperature(final List<MirrorControlLimits> limits) {
        if (mCallback != null) {
            mCallback.notifyMirrorControlLimit(limits);
        }
    }

    private static void notifyStaticMirrorControlTemperature(final List<MirrorControlLimits> limits) {
        Get().notifyMirrorControlTemperature(limits);
    }
}
