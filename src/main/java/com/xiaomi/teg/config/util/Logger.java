/*
 * Wraps android.util.Log with a default tag, a global enable switch and splitting of long
 * messages. Most methods log only after setDebugEnable(true), while the error methods log
 * regardless of the switch. printRecursively cuts messages longer than 4000 characters into
 * consecutive chunks and hands each to printInner, which picks the Log call matching the level.
 */
package com.xiaomi.teg.config.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    private static final String DEFAULT_TAG = "TEG_CONFIG";
    /**
     * Maximum characters passed to a single Log call.
     */
    private static final int MAX_LENGTH = 4000;
    /**
     * Starts false, so gated debug, info, verbose and warning calls print nothing until
     * setDebugEnable(true).
     */
    private static boolean sEnable;

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sEnable) {
            printRecursively(LEVEL.DEBUG, tag, msg, null);
        }
    }

    public static void e(String tag, String msg) {
        printRecursively(LEVEL.ERROR, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        if (sEnable) {
            printRecursively(LEVEL.INFO, tag, msg, null);
        }
    }

    public static void v(String tag, String msg) {
        if (sEnable) {
            printRecursively(LEVEL.VERBOSE, tag, msg, null);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnable) {
            printRecursively(LEVEL.WARNING, tag, msg, null);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sEnable) {
            printRecursively(LEVEL.DEBUG, tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        printRecursively(LEVEL.ERROR, tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sEnable) {
            printRecursively(LEVEL.INFO, tag, msg, tr);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sEnable) {
            printRecursively(LEVEL.VERBOSE, tag, msg, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        printRecursively(LEVEL.WARNING, tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        if (sEnable) {
            printRecursively(LEVEL.WARNING, tag, getStackTraceString(tr), null);
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static boolean isEnable() {
        return sEnable;
    }

    private static void printInner(LEVEL level, String tag, String msg, Throwable throwable) {
        if (TextUtils.isEmpty(tag)) {
            // A null or empty tag falls back to the default tag.
            tag = DEFAULT_TAG;
        }

        if (level.getValue() == LEVEL.VERBOSE.getValue()) {
            Log.v(tag, msg, throwable);
        } else if (level.getValue() == LEVEL.INFO.getValue()) {
            Log.i(tag, msg, throwable);
        } else if (level.getValue() == LEVEL.DEBUG.getValue()) {
            Log.d(tag, msg, throwable);
        } else if (level.getValue() == LEVEL.WARNING.getValue()) {
            Log.w(tag, msg, throwable);
        } else if (level.getValue() == LEVEL.ERROR.getValue()) {
            Log.e(tag, msg, throwable);
        }
    }

    private static void printRecursively(LEVEL level, String tag, String msg, Throwable throwable) {
        // A null or empty message prints nothing, not even an attached throwable.
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // Example: a 9000-character message prints characters 0 to 3999, then 4000 to 7999, then
        // the last 1000; only the final chunk carries the throwable, so its stack trace appears
        // once, after all of the text.
        if (msg.length() > MAX_LENGTH) {
            String logContent = msg.substring(0, MAX_LENGTH);
            printInner(level, tag, logContent, null);
            printRecursively(level, tag,
                    msg.substring(MAX_LENGTH, msg.length()), throwable);
        } else {
            printInner(level, tag, msg, throwable);
        }
    }

    public static void setDebugEnable(boolean enable) {
        sEnable = enable;
    }

    public enum LEVEL {
        /**
         * The numeric values are used only for printInner's level comparisons.
         */
        VERBOSE(0), INFO(1), DEBUG(2), WARNING(3), ERROR(4);
        int value;

        LEVEL(int v) {
            this.value = v;
        }

        public int getValue() {
            return this.value;
        }
    }
}
