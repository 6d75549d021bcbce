/*
 * Static wrappers around android.util.Log that format messages only when arguments are given. The
 * enabled flag silences debug and verbose output only; error, info and warn always log.
 */
package app.log2;

import android.util.Log;

public abstract class Logger2 {
    /**
     * A public static field written by setEnabled; the change applies to every later debug and
     * verbose call.
     */
    public static boolean enabled = true;

    public static void debug(String tag, String format, Object... objs) {
        if (!enabled) {
            return;
        }
        Log.d(tag, format(format, objs));
    }

    public static void error(String tag, String format, Object... objs) {
        Log.e(tag, format(format, objs));
    }

    public static void errorWithStack(Throwable throwable, String tag, String format, Object... objs) {
        Log.e(tag, format(format, objs), throwable);
    }

    public static String format(String format, Object... objs) {
        // Without arguments the text is returned untouched. For example, "100%" is logged as-is,
        // whereas String.format would throw on the lone percent sign.
        if (objs.length == 0) {
            return format;
        }else {
            return String.format(format, objs);
        }
    }

    public static void info(String tag, String format, Object... objs) {
        Log.i(tag, format(format, objs));
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void verbose(String tag, String format, Object... objs) {
        if (!enabled) {
            return;
        }
        Log.v(tag, format(format, objs));
    }

    public static void warn(String tag, String format, Object... objs) {
        Log.w(tag, format(format, objs));
    }

    public static void logThrowable(String tag, String msg, Throwable e) {
        Logger2.errorWithStack(e, tag, msg);
    }
}
