/*
 * Sends Android log output under one tag and keeps a TimingLogger per tag in a shared, lazily
 * created map. A timing starts with newTimingLogger, gets steps from split, and ends with dumpLog,
 * which prints the entry and removes it. Verbose output and timing happen only when LOG_ENABLE is
 * true, while warn logs regardless.
 */
package miuix.arch.component;

import android.util.Log;
import android.util.TimingLogger;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class DebugUtils {
    public static final String TAG_APP_COMP = "miuix-app-comp";

    // Read once when the class initializes, so a later change to the log property is not picked
    // up.
    public static final boolean LOG_ENABLE = Log.isLoggable(TAG_APP_COMP, Log.VERBOSE);

    public static volatile ConcurrentHashMap<String, TimingLogger> sTimingMap;

    public static void dumpLog(String tag, boolean append) {
        try {
            if (!LOG_ENABLE) {
                return;
            }
            final TimingLogger timingLogger = sTimingMap.get(tag);
            if (timingLogger == null) {
                return;
            }
            timingLogger.dumpToLog();
            // Removing the entry lets a later newTimingLogger call with this tag start a fresh
            // logger.
            sTimingMap.remove(tag);

        } catch (Throwable t) {
            Log.e(TAG_APP_COMP, "TimingLogger dumpLog fail", t);
        }
    }

    // Always logs, whatever LOG_ENABLE says.
    public static void err(Throwable t, String format, Object...args) {
        Log.e(TAG_APP_COMP, String.format(format, args), t);
    }

    public static void log(String format, Object...args) {
        if (LOG_ENABLE) {
            Log.v(TAG_APP_COMP, String.format(format, args));
        }
    }

    public static void newTimingLogger(String tag) {
        try {
            if (!LOG_ENABLE) {
                return;
            }
            // Double-checked locking on the volatile field creates the map only once, even when
            // threads race here.
            if (sTimingMap == null) {
                synchronized (DebugUtils.class) {
                    if (sTimingMap == null) {
                        sTimingMap = new ConcurrentHashMap<>();
                    }
                }
            }
            // An existing logger for the tag is kept, so a repeated start does not discard its
            // recorded splits.
            final TimingLogger timingLogger = sTimingMap.get(tag);
            if (timingLogger == null) {
                sTimingMap.put(tag, new TimingLogger(TAG_APP_COMP, tag));
            }

        } catch (Throwable t) {
            Log.e(TAG_APP_COMP, "newTimingLogger fail", t);
        }
    }

    public static void split(String tag, String splitName, Object...args) {
        try {
            if (!LOG_ENABLE) {
                return;
            }
            final TimingLogger timingLogger = sTimingMap.get(tag);
            if (timingLogger == null) {
                return;
            }
            timingLogger.addSplit(String.format(splitName, args));

        } catch (Throwable t) {
            Log.e(TAG_APP_COMP, "TimingLogger split fail", t);
        }
    }

    public static void warn(String format, Object...args) {
        Log.w(TAG_APP_COMP, String.format(format, args));
    }

}
