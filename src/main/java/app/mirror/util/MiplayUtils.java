/*
 * Small helpers for a Miplay session: rounding an int up to even, classifying error codes, and a
 * singleton logger. The logger routes MirrorControl log lines into MirrorLogger and starts or
 * stops MirrorControlLog file logging under the app cache.
 */
package app.mirror.util;

import android.util.Log;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirrorcontrol.MirrorControl;
import com.xiaomi.mirrorcontrol.MirrorControlLog;

import java.io.File;

public abstract class MiplayUtils {
    public static int roundUpToEven(int value) {
        // Positive odd values round up, e.g. 7 to 8, and 8 stays 8; a negative odd value such as
        // -3 has remainder -1 and is returned unchanged.
        return value % 2 == 1 ? value + 1 : value;
    }

    public static boolean isFatalErrorCode(int errorCode) {
        MirrorLogger.debug3("MiplayError", "errorCode:" + errorCode);
        // Every code is logged, but only these five count as fatal.
        return errorCode == -7 || errorCode == -1 || errorCode == -5 || errorCode == -4 || errorCode == -3;
    }

    public static class MiplayLogger implements MirrorControl.ILogger {
        public static MiplayLogger instance = new MiplayLogger();
        public MirrorControlLog mirrorLog = new MirrorControlLog();

        public static MiplayLogger getInstance() {
            return instance;
        }

        public void startLog() {
            File cacheDir = Mirror.getApp().getCacheDir();
            String absolutePath = new File(cacheDir, "debug_log/miplay").getAbsolutePath();
            // Options are set before startMirrorLog; the log directory is
            // cacheDir/debug_log/miplay.
            this.mirrorLog.setLogOption(30, absolutePath);
            this.mirrorLog.setLogOption(28, 20);
            this.mirrorLog.startMirrorLog();
        }

        public void stopLog() {
            this.mirrorLog.stopMirrorLog();
        }

        @Override
        public void log(int level, String tag, String msg) {
            if (level == Log.DEBUG) {
                MirrorLogger.debug3(tag, msg);
            } else if (level == Log.INFO) {
                MirrorLogger.info3(tag, msg);
            } else if (level == Log.WARN) {
                MirrorLogger.warn3(tag, msg);
            } else if (level != Log.ERROR) {
                // Any level other than the four named, such as VERBOSE or ASSERT, goes to
                // verbose2.
                MirrorLogger.verbose2(tag, msg);
            } else {
                MirrorLogger.error3(tag, msg);
            }
        }
    }
}
