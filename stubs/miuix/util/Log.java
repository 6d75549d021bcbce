// Stand-in for the OS vendor UI library's log facade (miuix.util.Log): a logcat logger and a file
// logger (files/logs/app.log under the app's files dir); the full logger writes to both.
package miuix.util;

import android.content.Context;

import java.io.File;

import miuix.internal.log.Level;
import miuix.internal.log.Logger;
import miuix.internal.log.appender.FileAppender;
import miuix.internal.log.appender.LogcatAppender;

public class Log {
    private static Facade logcat;
    private static Facade file;
    private static Facade full;

    public static synchronized Facade getLogcatLogger() {
        if (logcat == null) {
            logcat = new Facade(new Logger(new LogcatAppender()));
        }
        return logcat;
    }

    public static synchronized Facade getFileLogger(Context context) {
        if (context == null) {
            return getLogcatLogger();
        }
        if (file == null) {
            file = new Facade(new Logger(fileAppender(context)));
        }
        return file;
    }

    public static synchronized Facade getFullLogger(Context context) {
        if (context == null) {
            return getLogcatLogger();
        }
        if (full == null) {
            full = new Facade(new Logger(new LogcatAppender(), fileAppender(context)));
        }
        return full;
    }

    private static FileAppender fileAppender(Context context) {
        return new FileAppender(new File(new File(context.getFilesDir(), "logs"), "app.log"));
    }

    public static class Facade {
        private final Logger mLogger;

        Facade(Logger logger) {
            mLogger = logger;
        }

        public void verbose(String tag, String msg) { mLogger.log(Level.VERBOSE, tag, msg, null); }
        public void verbose(String tag, String msg, Throwable tr) { mLogger.log(Level.VERBOSE, tag, msg, tr); }
        public void debug(String tag, String msg) { mLogger.log(Level.DEBUG, tag, msg, null); }
        public void debug(String tag, String msg, Throwable tr) { mLogger.log(Level.DEBUG, tag, msg, tr); }
        public void info(String tag, String msg) { mLogger.log(Level.INFO, tag, msg, null); }
        public void info(String tag, String msg, Throwable tr) { mLogger.log(Level.INFO, tag, msg, tr); }
        public void warn(String tag, String msg) { mLogger.log(Level.WARN, tag, msg, null); }
        public void warn(String tag, String msg, Throwable tr) { mLogger.log(Level.WARN, tag, msg, tr); }
        public void error(String tag, String msg) { mLogger.log(Level.ERROR, tag, msg, null); }
        public void error(String tag, String msg, Throwable tr) { mLogger.log(Level.ERROR, tag, msg, tr); }
    }
}
