/*
 * Manages a MirrorControl option handle for native mirror logging. Log options are set on it,
 * startMirrorLog opens logging with it, and stopMirrorLog closes logging and releases the handle.
 */
package com.xiaomi.mirrorcontrol;

import android.util.Log;

import java.lang.ref.WeakReference;

public class MirrorControlLog {
    private  static final String TAG = "MirrorControlLog";
    private long mirrorHandle = 0;
    /**
     * Created in the constructor. Zero after stopMirrorLog, which makes the setters and
     * startMirrorLog do nothing.
     */
    private long optionHandle = 0;

    private MirrorControl mirror;
    /**
     * Static and also published to MirrorControl, so the latest logger from any instance wins.
     */
    private static WeakReference<MirrorControl.ILogger> sLogger;

    public void setLogOption(int key, int value) {
        if (mirror != null && optionHandle != 0) {
            mirror.setMirrorOption(optionHandle, key, value);
        }
    }

    public void setLogOption(int key, String value) {
        if (mirror != null && optionHandle != 0) {
            mirror.setMirrorOptionString(optionHandle, key, value);
        }
    }

    public void setLogOption(int key, byte[] value, int count) {
        if (mirror != null && optionHandle != 0) {
            mirror.setMirrorOptionByte(optionHandle, key, value, count);
        }
    }

    public MirrorControlLog() {
        mirror = new MirrorControl();
        optionHandle = mirror.createMirrorOption();
        Log.d(TAG, "createMirrorOption optionHandle:" + optionHandle);

    }
    public void setLogManager(MirrorControl.ILogger logger) {
        sLogger = new WeakReference<>(logger);
        MirrorControl.sLogger = sLogger;
    }
    public void startMirrorLog()
    {
        if (mirror != null && optionHandle != 0){
           mirror.openMirrorLog(optionHandle);
        }
    }

    /**
     * closeMirrorLog runs on every call, but the option handle is zeroed before release, so it is
     * closed only once.
     */
    public void stopMirrorLog()
    {
        if (mirror != null){
            mirror.closeMirrorLog();
            if (optionHandle != 0){
                long tempOptionHandle = optionHandle;
                optionHandle = 0;
                mirror.closeMirrorOption(tempOptionHandle);
            }
        }
    }

}
