package app.mirror.util;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirrorcontrol.MirrorControl;
import com.xiaomi.mirrorcontrol.MirrorControlLog;

import java.io.File;

public abstract class MiplayUtils {
    /**
     * Only positive odd values change, e.g. 5 becomes 6. In Java -3 % 2 is -1, so -3 stays -3.
     */
    public static int roundUpToEven(int i) {
        return i % 2 == 1 ? i + 1 : i;
    }

    public static boolean isFatalErrorCode(int i) {
        MirrorLogger.debug3("MiplayError", "errorCode:" + i);
        // Every checked code is logged, fatal or not.
        return i == -7 || i == -1 || i == -5 || i == -4 || i == -3;
    }

    public static class MiplayLogger implements MirrorControl.ILogger {
        /**
         * Created eagerly when the class loads, so all callers share one log instance.
         */
        public static MiplayLogger instance = new MiplayLogger();
        public MirrorControlLog mirrorLog = new MirrorControlLog();

        public static MiplayLogger getInstance() {
            return instance;
        }

        public void startLog() {
            File cacheDir = Mirror.getApp().getCacheDir();
            // Logs go under the app cache directory in debug_log/miplay.
            String absolutePath = new File(cacheDir, "debug_log/miplay").getAbsolutePath();
            this.mirrorLog.setLogOption(30, absolutePath);
            this.mirrorLog.setLogOption(28, 20);
            this.mirrorLog.startMirrorLog();
        }

        public void stopLog() {
            this.mirrorLog.stopMirrorLog();
        }

        @Override
        public void log(int i, String str, String str2) {
            // Levels 3 to 6 match the android.util.Log debug, info, warn and error values. Any
            // other level is logged as verbose.
            if (i == 3) {
                MirrorLogger.debug3(str, str2);
            } else if (i == 4) {
                MirrorLogger.info3(str, str2);
            } else if (i == 5) {
                MirrorLogger.warn3(str, str2);
            } else if (i != 6) {
                MirrorLogger.verbose2(str, str2);
            } else {
                MirrorLogger.error3(str, str2);
            }
        }
    }
}
