/*
 * Routes app logging to the miuix loggers and makes Netty log through them too. The static
 * initializer installs NettyLoggerFactory as Netty's default factory, so Netty loggers created
 * afterwards are NettyLogger instances. A NettyLogger formats its arguments, splits the text into
 * lines and forwards each line under its tag to the full logger. The initializer then raises the
 * inner file and logcat loggers to verbose, which leaves level filtering to the checks in this
 * class. The static v, d, i, w and e helpers consult DebugConfig and write to logcat and, when a
 * Mirror instance exists, to the file logger.
 */
package com.xiaomi.mirror;

import android.annotation.SuppressLint;

import com.xiaomi.mirror.settings.DebugConfig;

import io.netty.handler.logging.LoggingHandler;
import io.netty.util.internal.logging.AbstractInternalLogger;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.lang.reflect.Field;

import miuix.internal.log.Level;
import miuix.internal.log.Logger;
import miuix.util.Log;

@SuppressLint("LogTagMismatch")
public class Logs {
    public static final String TAG = "MirrorLogs";

    /**
     * Netty logging handler whose log tag can be set when its logger is a {@link NettyLogger}.
     */
    public static class TrafficLoggingHandler extends LoggingHandler {
        public TrafficLoggingHandler() {
        }

        /**
         * The base constructor has already obtained the logger, so the tag can be applied straight
         * away.
         */
        public TrafficLoggingHandler(String tag) {
            setTag(tag);
        }

        /**
         * The handler's logger comes from Netty's default factory at construction time. It is a
         * NettyLogger only if Logs has been initialized before then, and loading this nested class
         * alone does not trigger that; otherwise the call has no effect.
         */
        public void setTag(String tag) {
            if(logger instanceof NettyLogger){
                ((NettyLogger) logger).tag = tag;
            }

        }

    }

    /**
     * Every formatting overload reduces to one of the five single-string methods through
     * substitute, so all of them share the null-instance check and the line splitting.
     */
    public static class NettyLogger extends AbstractInternalLogger {

        /**
         * Field initializers run after super(name), so name() already returns the constructor's
         * name, and that name is the default tag.
         */
        public String tag = name();

        public NettyLogger(String name) {
            super(name);
        }

        @Override
        public void debug(String msg) {
            // The full logger is looked up from the Mirror instance, so until that instance exists
            // the message is dropped.
            if (Mirror.getInstance() == null) {
                return;
            }
            // Each line becomes its own log entry with the same tag; "a\nb" is logged as "a" and
            // then as "b".
            String[] messages = msg.split("\n");

            for (String message : messages) {
                Log.getFullLogger(Mirror.getInstance()).debug(tag, message);
            }
        }

        @Override
        public void error(String msg) {
            if (Mirror.getInstance() == null) {
                return;
            }
            String[] messages = msg.split("\n");
            for (String message : messages) {
                Log.getFullLogger(Mirror.getInstance()).error(tag, message);
            }
        }

        @Override
        public void info(String msg) {
            if (Mirror.getInstance() == null) {
                return;
            }
            String[] messages = msg.split("\n");
            for (String message : messages) {
                Log.getFullLogger(Mirror.getInstance()).info(tag, message);
            }
        }

        @Override
        public void trace(String msg) {
            if (Mirror.getInstance() == null) {
                return;
            }
            String[] messages = msg.split("\n");
            for (String message : messages) {
                // Netty's trace level maps to verbose, because the miuix logger has no separate
                // trace level.
                Log.getFullLogger(Mirror.getInstance()).verbose(tag, message);
            }
        }

        @Override
        public void warn(String msg) {
            if (Mirror.getInstance() == null) {
                return;
            }
            String[] messages = msg.split("\n");
            for (String message : messages) {
                Log.getFullLogger(Mirror.getInstance()).warn(tag, message);
            }
        }

        @Override
        public void debug(String format, Object arg) {
            debug(substitute(format, arg));
        }

        @Override
        public void error(String format, Object arg) {
            error(substitute(format, arg));
        }

        @Override
        public void info(String format, Object arg) {
            info(substitute(format, arg));
        }

        @Override
        public void trace(String format, Object arg) {
            trace(substitute(format, arg));
        }

        @Override
        public void warn(String format, Object arg) {
            warn(substitute(format, arg));
        }

        @Override
        public void debug(String format, Object argA, Object argB) {
            debug(substitute(format, argA, argB));
        }

        @Override
        public void error(String format, Object argA, Object argB) {
            error(substitute(format, argA, argB));
        }

        @Override
        public void info(String format, Object argA, Object argB) {
            info(substitute(format, argA, argB));
        }

        @Override
        public void trace(String format, Object argA, Object argB) {
            trace(substitute(format, argA, argB));
        }

        @Override
        public void warn(String format, Object... arguments) {
            warn(substitute(format, arguments));
        }

        @Override
        public void debug(String format, Object... arguments) {
            debug(substitute(format, arguments));
        }

        @Override
        public void error(String format, Object... arguments) {
            error(substitute(format, arguments));
        }

        @Override
        public void info(String format, Object... arguments) {
            info(substitute(format, arguments));
        }

        @Override
        public void trace(String format, Object... arguments) {
            trace(substitute(format, arguments));
        }

        @Override
        public void warn(String format, Object argA, Object argB) {
            warn(substitute(format, argA, argB));
        }

        /**
         * Throwable variants pass the whole message and the throwable in one call, so multi-line
         * text is not split here.
         */
        @Override
        public void debug(String msg, Throwable t) {
            if(Mirror.getInstance() == null)
                return;
            Log.getFullLogger(Mirror.getInstance()).debug(tag, msg, t);
        }

        @Override
        public void error(String msg, Throwable t) {
            if(Mirror.getInstance() == null)
                return;
            Log.getFullLogger(Mirror.getInstance()).error(tag, msg, t);
        }

        @Override
        public void info(String msg, Throwable t) {
            if(Mirror.getInstance() == null)
                return;
            Log.getFullLogger(Mirror.getInstance()).info(tag, msg, t);
        }

        @Override
        public void trace(String msg, Throwable t) {
            if(Mirror.getInstance() == null)
                return;
            Log.getFullLogger(Mirror.getInstance()).verbose(tag, msg, t);
        }

        @Override
        public void warn(String msg, Throwable t) {
            if(Mirror.getInstance() == null)
                return;
            Log.getFullLogger(Mirror.getInstance()).warn(tag, msg, t);
        }

        @Override
        public boolean isDebugEnabled() {
            // Every level reports itself enabled, so Netty always builds its messages; whether
            // anything is kept depends on the miuix loggers.
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isTraceEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        /**
         * Null format yields "null", and a null args array returns the format unchanged.
         * Placeholders are filled left to right with String.valueOf semantics through
         * StringBuilder.append.
         */
        static String substitute(String format, Object... args) {
            if (format == null || args == null) {
                return String.valueOf(format);
            }
            StringBuilder sb = new StringBuilder();
            int start = 0;
            int i = 0;
            int idx;
            // Stops when either the arguments or the "{}" markers run out. With "a {} b {}" and
            // the single argument "x", one pass gives "a x", and the tail " b {}" is copied
            // unchanged; surplus arguments are ignored.
            while (i < args.length && (idx = format.indexOf("{}", start)) >= 0) {
                sb.append(format, start, idx).append(args[i++]);
                start = idx + 2;
            }
            sb.append(format, start, format.length());
            return sb.toString();
        }
    }

    public static class NettyLoggerFactory extends InternalLoggerFactory {

        /**
         * Only Logs's static initializer creates this factory.
         */
        private NettyLoggerFactory() {

        }

        @Override
        public InternalLogger newInstance(String name) {
            return new NettyLogger(name);
        }

    }

    static {
        // The factory is installed before the reflection so that a reflection failure still leaves
        // Netty routed here. Loggers Netty created before this class was initialized keep the
        // earlier factory.
        InternalLoggerFactory.setDefaultFactory(new NettyLoggerFactory());
        try {
            // Raise the inner miuix loggers to verbose via reflection.
            Field field = Log.Facade.class.getDeclaredField("mLogger");
            field.setAccessible(true);

            // Reads the private mLogger of each facade. A null inner logger is skipped, and any
            // exception is written to the platform log without stopping class initialization.
            Logger fileLogger = (Logger) field.get(Log.getFileLogger(Mirror.getInstance()));
            if (fileLogger != null) {
                fileLogger.setLevel(Level.VERBOSE);
            }

            Logger logcatLogger = (Logger) field.get(Log.getLogcatLogger());
            if (logcatLogger != null) {
                logcatLogger.setLevel(Level.VERBOSE);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "reflect miuix log error.", e);
        }
    }

    /**
     * Logcat output needs both the per-type switch and the level threshold; file output needs only
     * the threshold, and its type argument is not read.
     */
    public static boolean isLogcatLoggable(DebugConfig.Type type, int level) {
        return DebugConfig.get(type) && level >= DebugConfig.getLogLevel();
    }

    public static boolean isLogFileLoggable(DebugConfig.Type type, int level) {
        return level >= DebugConfig.getLogLevel();
    }

    /**
     * The overloads without a type pass null as the DebugConfig type.
     */
    public static void v(String tag, String msg) {
        v(null, tag, msg);
    }

    public static void d(String tag, String msg) {
        d(null, tag, msg);
    }

    public static void i(String tag, String msg) {
        i(null, tag, msg);
    }

    public static void w(String tag, String msg) {
        w(null, tag, msg);
    }

    /**
     * Error entries test logcat at level 6. They are written to the file whenever a Mirror
     * instance exists, without checking the threshold.
     */
    public static void e(String tag, String msg) {
        if (isLogcatLoggable(null, 6)) {
            Log.getLogcatLogger().error(tag, msg);
        }
        if (Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).error(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        v(null, tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        d(null, tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        i(null, tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        w(null, tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLogcatLoggable(null, 6)) {
            Log.getLogcatLogger().error(tag, msg, tr);
        }
        if (Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).error(tag, msg, tr);
        }
    }

    /**
     * Verbose output goes only to logcat, never to the file logger.
     */
    public static void v(DebugConfig.Type type, String tag, String msg) {
        if (isLogcatLoggable(type, 2)) {
            Log.getLogcatLogger().verbose(tag, msg);
        }
    }

    public static void v(DebugConfig.Type type, String tag, String msg, Throwable t) {
        if (isLogcatLoggable(type, 2)) {
            Log.getLogcatLogger().verbose(tag, msg, t);
        }
    }

    /**
     * The logcat and file checks are independent. With a configured log level of 4, debug level 3
     * fails both (3 >= 4 is false), so nothing is written.
     */
    public static void d(DebugConfig.Type type, String tag, String msg) {
        if (isLogcatLoggable(type, 3)) {
            Log.getLogcatLogger().debug(tag, msg);
        }

        if (isLogFileLoggable(type, 3) && Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).debug(tag, msg);
        }

    }

    public static void d(DebugConfig.Type type, String tag, String msg, Throwable t) {
        if (isLogcatLoggable(type, 3)) {
            Log.getLogcatLogger().debug(tag, msg, t);
        }

        if (isLogFileLoggable(type, 3) && Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).debug(tag, msg, t);
        }

    }

    /**
     * Info uses level 4, and warn below uses level 5; both follow the same two-target pattern as
     * d.
     */
    public static void i(DebugConfig.Type type, String tag, String msg) {
        if(isLogcatLoggable(type, 4)) {
            Log.getLogcatLogger().info(tag, msg);
        }

        if (isLogFileLoggable(type, 4) && Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).info(tag, msg);
        }
    }

    public static void i(DebugConfig.Type type, String tag, String msg, Throwable t) {
        if (isLogcatLoggable(type, 4)) {
            Log.getLogcatLogger().info(tag, msg, t);
        }

        if (isLogFileLoggable(type, 4) && Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).info(tag, msg, t);
        }
    }

    public static void w(DebugConfig.Type type, String tag, String msg) {
        if (isLogcatLoggable(type, 5)) {
            Log.getLogcatLogger().warn(tag, msg);
        }

        if (isLogFileLoggable(type, 5) && Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).warn(tag, msg);
        }
    }

    public static void w(DebugConfig.Type type, String tag, String msg, Throwable t) {
        if (isLogcatLoggable(type, 5)) {
            Log.getLogcatLogger().warn(tag, msg, t);
        }

       if (isLogFileLoggable(type, 5) && Mirror.getInstance() != null) {
            Log.getFileLogger(Mirror.getInstance()).warn(tag, msg, t);
        }
    }
}
