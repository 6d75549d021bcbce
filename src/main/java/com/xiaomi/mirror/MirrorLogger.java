/*
 * Maps the many log method names the app calls onto a few level methods inherited from MirrorLog,
 * with no state or logic of its own: each method passes its arguments unchanged to one of them.
 * Several names share one target: debug, d and log(tag, msg) all reach debug2, and info, i, info3
 * and info4 all reach info2. The nested handler class only renames a superclass.
 */
package com.xiaomi.mirror;

import settings.LogTags;

/**
 * The logging facade that the app calls. It hands each call to {@link MirrorLog}: the two-argument
 * forms log without a category, the forms that take a {@link LogTags.LogCategory} first are gated by
 * that category.
 */
public abstract class MirrorLogger extends MirrorLog {

    public static void info3(String tag, String msg) {
        info2(tag, msg);
    }

    /**
     * This two-argument warn3 is its own overload; warn5 and the category warn below pass three
     * arguments, so they reach the inherited warn3 that takes a category, and neither calls back
     * into this method.
     */
    public static void warn3(String tag, String msg) {
        warn2(tag, msg);
    }

    public static void debug(String tag, String msg) {
        debug2(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug2(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug2(tag, msg);
    }

    public static void info(String tag, String msg) {
        info2(tag, msg);
    }

    public static void i(String tag, String msg) {
        info2(tag, msg);
    }

    public static void info4(String tag, String msg) {
        info2(tag, msg);
    }

    public static void warn(String tag, String msg) {
        warn2(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn2(tag, msg);
    }

    public static void w3(String tag, String msg) {
        warn2(tag, msg);
    }

    public static void error(String tag, String msg) {
        error2(tag, msg);
    }

    public static void e(String tag, String msg) {
        error2(tag, msg);
    }

    /**
     * The throwable overloads of warn sit beside warn(category, tag, msg), so a call whose first
     * and third arguments are both the literal null matches both and does not compile without a
     * cast.
     */
    public static void warn(String tag, String msg, Throwable tr) {
        warn2(tag, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        error2(tag, msg, tr);
    }

    public static void errorWithCause(String tag, String msg, Throwable tr) {
        error2(tag, msg, tr);
    }

    public static void v2(String tag, String msg) {
        verbose2(tag, msg);
    }

    /**
     * debug5, d5, the category log, logCategorized and logWithCategory are five names for the same
     * debug3 call; a change to one of them reaches only that name's callers.
     */
    public static void debug5(LogTags.LogCategory category, String tag, String msg) {
        debug3(category, tag, msg);
    }

    public static void d5(LogTags.LogCategory category, String tag, String msg) {
        debug3(category, tag, msg);
    }

    public static void log(LogTags.LogCategory category, String tag, String msg) {
        debug3(category, tag, msg);
    }

    public static void logCategorized(LogTags.LogCategory category, String tag, String msg) {
        debug3(category, tag, msg);
    }

    public static void logWithCategory(LogTags.LogCategory category, String tag, String msg) {
        debug3(category, tag, msg);
    }

    public static void verbose(LogTags.LogCategory category, String tag, String msg) {
        verbose3(category, tag, msg);
    }

    public static void warn5(LogTags.LogCategory category, String tag, String msg) {
        warn3(category, tag, msg);
    }

    public static void warn(LogTags.LogCategory category, String tag, String msg) {
        warn3(category, tag, msg);
    }

    public static void warn(LogTags.LogCategory category, String tag, String msg, Throwable tr) {
        warn4(category, tag, msg, tr);
    }

    public static void w4(LogTags.LogCategory category, String tag, String msg, Throwable tr) {
        warn4(category, tag, msg, tr);
    }

    /** The Netty logging handler under the name the channel pools use. */
    public static class LoggingHandler extends MirrorLoggingHandler {
        /**
         * Passes the logger name straight to MirrorLoggingHandler; this subclass adds nothing
         * else.
         */
        public LoggingHandler(String loggerName) {
            super(loggerName);
        }
    }
}
