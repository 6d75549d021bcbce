/*
 * Formats Android log lines and writes them under a tag prefix that is worked out once per process
 * when the class loads. logWithLevel formats msg with String.format, puts the prefix in front of
 * the tag and sends the line to the Log method for the level. debug, info, warn and error are thin
 * wrappers that pass no throwable.
 */
package app.drariro.util;

import android.app.Application;
import android.util.Log;

import java.util.Objects;

public final class DrariroLogger {

    public static final DrariroLogger INSTANCE = new DrariroLogger();
    public static final String LOG_TAG = "drariro_logger";
    /**
     * Prepended to every tag. For example, process "com.x" and tag "Foo" give
     * "com.x:new_drariro:Foo".
     */
    public static final String logPrefix;

    static {
        String processName = Application.getProcessName();
        logPrefix = processName != null ? processName + ":new_drariro:" : "new_drariro:";
    }

    public static void logWithLevel(int level, String tag, Throwable throwable, String msg, Object... args) {
        // DEBUG (3) and every higher level are always written, and only VERBOSE and lower levels
        // are checked with Log.isLoggable on LOG_TAG. A level with no matching case, such as
        // ASSERT, writes nothing.
        if (level >= 3 || Log.isLoggable(LOG_TAG, level)) {
            // msg is a format string, so a literal percent sign must be written as %%; a null msg
            // throws NullPointerException.
            msg = String.format(Objects.requireNonNull(msg), args);
            tag = logPrefix + tag;

            switch (level) {
                case Log.VERBOSE:
                    Log.v(tag, msg, throwable);
                    break;
                case Log.DEBUG:
                    Log.d(tag, msg, throwable);
                    break;
                case Log.INFO:
                    Log.i(tag, msg, throwable);
                    break;
                case Log.WARN:
                    Log.w(tag, msg, throwable);
                    break;
                case Log.ERROR:
                    Log.e(tag, msg, throwable);
            }
        }
    }

    public static void debug(String tag, String msg, Object... args) {
        logWithLevel(Log.DEBUG, tag, null, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        logWithLevel(Log.ERROR, tag, null, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        logWithLevel(Log.INFO, tag, null, msg, args);
    }

    public static void warn(String tag, String msg, Object... args) {
        logWithLevel(Log.WARN, tag, null, msg, args);
    }
}
