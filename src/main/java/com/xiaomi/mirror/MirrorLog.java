/*
 * Routes app log calls to logcat and to a file log through the miuix Log facade, and sends Netty's
 * internal logging into the miuix full logger. Logcat output from the static helpers needs the
 * category enabled in LogTags and a level at or above LogTags.getLevel. File output is gated on
 * level alone, and any write is skipped while Mirror.getApp() returns null. Loading the class
 * installs MirrorLoggerFactory as Netty's default factory, then uses reflection to raise the miuix
 * loggers to VERBOSE and give file appenders a LogFormatter. MirrorLoggingHandler lets a Netty
 * handler rename its logger.
 */
package com.xiaomi.mirror;

import io.netty.handler.logging.LoggingHandler;
import io.netty.util.internal.logging.AbstractInternalLogger;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.lang.reflect.Field;

import logformat.LogFormatter;
import settings.LogTags;
import miuix.internal.log.Level;
import miuix.internal.log.Logger;
import miuix.internal.log.appender.Appender;
import miuix.internal.log.appender.FileAppender;
import miuix.util.Log;

public abstract class MirrorLog {
    public static void debug2(String tag, String msg) {
        // The cast to LogCategory selects the category-taking overload, so the call does not
        // resolve back to a String-only method.
        debug3((LogTags.LogCategory)null, tag, msg);
    }

    public static void debug2(String tag, String msg, Throwable tr) {
        debug4((LogTags.LogCategory)null, tag, msg, tr);
    }

    /**
     * Logcat and the file log are checked independently, so a message can reach either, both or
     * neither. When the level passes but there is no app yet, only logcat receives it.
     */
    public static void debug3(LogTags.LogCategory category, String tag, String msg) {
        if (isLogcatLoggable(category, android.util.Log.DEBUG))
            Log.getLogcatLogger().debug(tag, msg);
        if (isFileLoggable(category, android.util.Log.DEBUG) && Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).debug(tag, msg);
        }
    }

    public static void debug4(LogTags.LogCategory category, String tag, String msg, Throwable tr) {
        if (isLogcatLoggable(category, android.util.Log.DEBUG))
            Log.getLogcatLogger().debug(tag, msg, tr);
        if (isFileLoggable(category, android.util.Log.DEBUG) && Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).debug(tag, msg, tr);
        }
    }

    /**
     * Error output has no file-level check: once Mirror.getApp() is non-null, the message reaches
     * the file log at any configured level. Logcat still requires the null category to be enabled
     * and ERROR to pass the threshold.
     */
    public static void error2(String tag, String msg) {
        if (isLogcatLoggable(null, android.util.Log.ERROR))
            Log.getLogcatLogger().error(tag, msg);
        if (Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).error(tag, msg);
        }
    }

    public static void error2(String tag, String msg, Throwable tr) {
        if (isLogcatLoggable(null, android.util.Log.ERROR))
            Log.getLogcatLogger().error(tag, msg, tr);
        if (Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).error(tag, msg, tr);
        }
    }

    /**
     * Same as debug2 with no category. This debug3 is told apart from the category form by having
     * two arguments instead of three.
     */
    public static void debug3(String tag, String msg) {
        debug2(tag, msg);
    }

    public static void error3(String tag, String msg) {
        error2(tag, msg);
    }

    public static void info2(String tag, String msg) {
        info3((LogTags.LogCategory)null, tag, msg);
    }

    public static void info2(String tag, String msg, Throwable tr) {
        info4((LogTags.LogCategory)null, tag, msg, tr);
    }

    public static void info3(LogTags.LogCategory category, String tag, String msg) {
        if (isLogcatLoggable(category, android.util.Log.INFO))
            Log.getLogcatLogger().info(tag, msg);
        if (isFileLoggable(category, android.util.Log.INFO) && Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).info(tag, msg);
        }
    }

    public static void info4(LogTags.LogCategory category, String tag, String msg, Throwable tr) {
        if (isLogcatLoggable(category, android.util.Log.INFO))
            Log.getLogcatLogger().info(tag, msg, tr);
        if (isFileLoggable(category, android.util.Log.INFO) && Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).info(tag, msg, tr);
        }
    }

    /**
     * Depends only on the level; the category argument is not consulted. Levels use
     * android.util.Log constants, so if getLevel() returns INFO (4), a DEBUG (3) call is rejected
     * and a WARN (5) call passes.
     */
    public static boolean isFileLoggable(LogTags.LogCategory category, int level) {
        return level >= LogTags.getLevel();
    }

    /**
     * Logcat needs both conditions: the category enabled in LogTags and the level at or above the
     * threshold. A null category is passed to LogTags.isEnabled unchanged.
     */
    public static boolean isLogcatLoggable(LogTags.LogCategory category, int level) {
        return LogTags.isEnabled(category) && level >= LogTags.getLevel();
    }

    public static void verbose2(String tag, String msg) {
        verbose3((LogTags.LogCategory)null, tag, msg);
    }

    /**
     * Verbose output goes only to logcat; there is no file branch and no Throwable overload.
     */
    public static void verbose3(LogTags.LogCategory category, String tag, String msg) {
        if (isLogcatLoggable(category, android.util.Log.VERBOSE))
            Log.getLogcatLogger().verbose(tag, msg);
    }

    public static void warn2(String tag, String msg) {
        warn3((LogTags.LogCategory)null, tag, msg);
    }

    public static void warn2(String tag, String msg, Throwable tr) {
        warn4((LogTags.LogCategory)null, tag, msg, tr);
    }

    public static void warn3(LogTags.LogCategory category, String tag, String msg) {
        if (isLogcatLoggable(category, android.util.Log.WARN))
            Log.getLogcatLogger().warn(tag, msg);
        if (isFileLoggable(category, android.util.Log.WARN) && Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).warn(tag, msg);
        }
    }

    public static void warn4(LogTags.LogCategory category, String tag, String msg, Throwable tr) {
        if (isLogcatLoggable(category, android.util.Log.WARN))
            Log.getLogcatLogger().warn(tag, msg, tr);
        if (isFileLoggable(category, android.util.Log.WARN) && Mirror.getApp() != null) {
            Log.getFileLogger(Mirror.getApp()).warn(tag, msg, tr);
        }
    }

    /**
     * Netty InternalLogger that writes every level to the miuix full logger under loggerName. Each
     * message is dropped while Mirror.getApp() is null.
     */
    public static class MirrorInternalLogger extends AbstractInternalLogger {
        /**
         * Public and mutable so MirrorLoggingHandler can replace the name after construction. It
         * starts as the name given to the superclass.
         */
        public String loggerName;

        public MirrorInternalLogger(String name) {
            super(name);
            loggerName = name();
        }

        /**
         * Every isXxxEnabled returns true, so Netty's level guards never skip a call into this
         * class.
         */
        @Override
        public boolean isTraceEnabled() {
            return true;
        }

        /**
         * Splits on newline and logs each piece as its own entry, so a message "a", newline, "b"
         * becomes two verbose entries. String.split drops trailing empty pieces, so a final
         * newline adds no blank entry.
         */
        @Override
        public void trace(String msg) {
            if (Mirror.getApp() != null) {
                final String[] msgArr = msg.split("\n");
                for (String s : msgArr) {
                    Log.getFullLogger(Mirror.getApp()).verbose(loggerName, s);
                }
            }
        }

        /**
         * The placeholder overloads format the message with Logs.NettyLogger.substitute, then go
         * through the splitting single-message path.
         */
        @Override
        public void trace(String format, Object arg) {
            trace(Logs.NettyLogger.substitute(format, arg));
        }

        @Override
        public void trace(String format, Object argA, Object argB) {
            trace(Logs.NettyLogger.substitute(format, argA, argB));
        }

        @Override
        public void trace(String format, Object... arguments) {
            trace(Logs.NettyLogger.substitute(format, arguments));
        }

        /**
         * A message with a Throwable is logged whole, without splitting, so the stack trace stays
         * attached to one entry.
         */
        @Override
        public void trace(String msg, Throwable t) {
            if (Mirror.getApp() != null) {
                Log.getFullLogger(Mirror.getApp()).verbose(loggerName, msg, t);
            }
        }

        @Override
        public boolean isDebugEnabled() {
            return true;
        }

        /**
         * Same line-splitting rule as trace, at debug level.
         */
        @Override
        public void debug(String msg) {
            if (Mirror.getApp() != null) {
                final String[] msgArr = msg.split("\n");
                for (String s : msgArr) {
                    Log.getFullLogger(Mirror.getApp()).debug(loggerName, s);
                }
            }
        }

        @Override
        public void debug(String format, Object arg) {
            debug(Logs.NettyLogger.substitute(format, arg));
        }

        @Override
        public void debug(String format, Object argA, Object argB) {
            debug(Logs.NettyLogger.substitute(format, argA, argB));
        }

        @Override
        public void debug(String format, Object... arguments) {
            debug(Logs.NettyLogger.substitute(format, arguments));
        }

        @Override
        public void debug(String msg, Throwable t) {
            if (Mirror.getApp() != null) {
                Log.getFullLogger(Mirror.getApp()).debug(loggerName, msg, t);
            }
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        /**
         * Info messages are split into one entry per line in the same way.
         */
        @Override
        public void info(String msg) {
            if (Mirror.getApp() != null) {
                final String[] msgArr = msg.split("\n");
                for (String s : msgArr) {
                    Log.getFullLogger(Mirror.getApp()).info(loggerName, s);
                }
            }
        }

        @Override
        public void info(String format, Object arg) {
            info(Logs.NettyLogger.substitute(format, arg));
        }

        @Override
        public void info(String format, Object argA, Object argB) {
            info(Logs.NettyLogger.substitute(format, argA, argB));
        }

        @Override
        public void info(String format, Object... arguments) {
            info(Logs.NettyLogger.substitute(format, arguments));
        }

        @Override
        public void info(String msg, Throwable t) {
            if (Mirror.getApp() != null) {
                Log.getFullLogger(Mirror.getApp()).info(loggerName, msg, t);
            }
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        /**
         * Warn messages follow the same split-per-line rule; the two-argument overloads below only
         * differ in declaration order.
         */
        @Override
        public void warn(String msg) {
            if (Mirror.getApp() != null) {
                final String[] msgArr = msg.split("\n");
                for (String s : msgArr) {
                    Log.getFullLogger(Mirror.getApp()).warn(loggerName, s);
                }
            }
        }

        @Override
        public void warn(String format, Object arg) {
            warn(Logs.NettyLogger.substitute(format, arg));
        }

        @Override
        public void warn(String format, Object... arguments) {
            warn(Logs.NettyLogger.substitute(format, arguments));
        }

        @Override
        public void warn(String format, Object argA, Object argB) {
            warn(Logs.NettyLogger.substitute(format, argA, argB));
        }

        @Override
        public void warn(String msg, Throwable t) {
            if (Mirror.getApp() != null) {
                Log.getFullLogger(Mirror.getApp()).warn(loggerName, msg, t);
            }
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }

        /**
         * Error messages also become one full-logger entry per line.
         */
        @Override
        public void error(String msg) {
            if (Mirror.getApp() != null) {
                final String[] msgArr = msg.split("\n");
                for (String s : msgArr) {
                    Log.getFullLogger(Mirror.getApp()).error(loggerName, s);
                }
            }
        }

        @Override
        public void error(String format, Object arg) {
            error(Logs.NettyLogger.substitute(format, arg));
        }

        @Override
        public void error(String format, Object arg1, Object arg2) {
            error(Logs.NettyLogger.substitute(format, arg1, arg2));
        }

        @Override
        public void error(String format, Object... arguments) {
            error(Logs.NettyLogger.substitute(format, arguments));
        }

        /**
         * Unlike the static error2, this writes only to the full logger, not to logcat.
         */
        @Override
        public void error(String msg, Throwable t) {
            if (Mirror.getApp() != null) {
                Log.getFullLogger(Mirror.getApp()).error(loggerName, msg, t);
            }
        }
    }

    /**
     * Installed as Netty's default in the static block, so loggers that Netty creates through
     * InternalLoggerFactory afterwards are MirrorInternalLogger instances.
     */
    public static class MirrorLoggerFactory extends InternalLoggerFactory {

        public MirrorLoggerFactory() {
        }

        @Override
        public InternalLogger newInstance(String name) {
            return new MirrorInternalLogger(name);
        }
    }

    /**
     * LoggingHandler whose logger, built by the superclass, is renamed to the given name. If that
     * logger is not a MirrorInternalLogger, the name has no effect.
     */
    public static class MirrorLoggingHandler extends LoggingHandler {
        public MirrorLoggingHandler(String loggerName) {
            setLoggerName(loggerName);
        }

        public void setLoggerName(String loggerName) {
            if(logger instanceof MirrorLog.MirrorInternalLogger) {
                ((MirrorLog.MirrorInternalLogger)logger).loggerName = loggerName;
            }
        }
    }

    static {
        // Set before the try block, so the Netty factory stays installed even if the reflection
        // below fails.
        InternalLoggerFactory.setDefaultFactory(new MirrorLoggerFactory());
        try {
            // Log.Facade keeps its Logger in the private field mLogger, so reflection is used here
            // to reach it and change its level and appenders.
            Field loggerField = Log.Facade.class.getDeclaredField("mLogger");
            loggerField.setAccessible(true);
            Logger logger = (Logger) loggerField.get(Log.getFileLogger(Mirror.getApp()));
            if (logger != null) {
                // With VERBOSE on the underlying Logger, nothing is filtered at this layer, and
                // the checks in isFileLoggable and isLogcatLoggable decide what is written.
                logger.setLevel(Level.VERBOSE);
                for (int i = 0; i < logger.getAppenderCount(); i++) {
                    Appender appender = logger.getAppenderAt(i);
                    if (appender instanceof FileAppender) {
                        // Only FileAppender instances get the LogFormatter; other appenders keep
                        // their own format.
                        appender.setFormatter(new LogFormatter());
                    }
                }
            }
            // The logcat logger only has its level raised; its appenders are not touched.
            logger = (Logger) loggerField.get(Log.getLogcatLogger());
            if (logger != null) {
                logger.setLevel(Level.VERBOSE);
            }
        } catch (Exception e) {
            // Any reflection or cast failure is logged to logcat and swallowed. Class loading
            // still completes, with the miuix loggers left as they were.
            android.util.Log.e("MirrorLogs", "reflect miuix log error.", e);
        }
    }
}
