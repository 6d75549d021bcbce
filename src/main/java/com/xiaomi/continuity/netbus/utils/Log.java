/*
 * Wraps android.util.Log with a process-wide minimum level and a debug switch that lets every
 * level through. The level starts at INFO and follows a text value in Settings.System under KEY.
 * init keeps the application context and registers a ContentObserver whose onChange re-reads that
 * value, maps it through toLogLevel and tells the one registered LogSettingObserver.
 * notifyLogLevel does the same read on demand and needs init to have run first. Every v, d, i, w
 * and e call funnels into printLog, which filters, formats and picks the matching android.util.Log
 * method.
 */
package com.xiaomi.continuity.netbus.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.IllegalFormatException;
import java.util.Objects;

import task.LogSettingObserverTask;
import util.BackgroundHandler;

/**
 * log print utils provide.
 */
@Keep
public final class Log {
    private static final String KEY = "com.xiaomi.continuity.log";
    /**
     * When true, printLog ignores the level threshold, so DEBUG and VERBOSE lines print even while
     * sLogLevel is INFO; printMethod prints only while this is set.
     */
    private static boolean sIsDebug;
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    @SuppressLint("StaticFieldLeak")
    private static SettingContentObserver sLogSettingContentObserver;

    /**
     * Only one observer is kept, and a later registration replaces it.
     */
    private static LogSettingObserver sLogSettingObserver;
    private static LogCallback sLogCallback;
    /**
     * Minimum level printed while debug is off. It is compared as an android.util.Log priority
     * int, where VERBOSE is lowest and ERROR is highest.
     */
    private static int sLogLevel = android.util.Log.INFO;

    private Log() {
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static int parseLogLevel(String level) {
        return toLogLevel(level);
    }

    public static void init(@NonNull Context context) {
        // The application context is kept rather than the caller's, because it lives in a static
        // field for the life of the process.
        Log.sContext = Objects.requireNonNull(context).getApplicationContext();
        registerSettingsObserver(Log.sContext);
    }

    public static void registerLogSettingObserver(LogSettingObserver observer) {
        // A null observer is ignored and leaves any earlier one in place. Otherwise the observer
        // is stored for the settings callback and also handed to a task posted on
        // BackgroundHandler, instead of being called on the caller's thread.
        if (observer != null) {
            sLogSettingObserver = observer;
            BackgroundHandler.getInstance().post(new LogSettingObserverTask(observer));
        }
    }

    public interface LogSettingObserver {
        void onLogLevelChanged(int level);
    }

    public interface LogCallback {
    }

    public static void unInit(@NonNull Context context) {
        unRegisterSettingsObserver(Objects.requireNonNull(context));
    }

    private static void registerSettingsObserver(Context context) {
        if (sLogSettingContentObserver == null) {
            sLogSettingContentObserver = new SettingContentObserver(context);
        }
        // Settings.System.getUriFor(KEY) yields a URI whose last path segment is KEY, which is
        // what onChange checks. notifyForDescendants is false, so only that exact URI triggers it.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(KEY), false, sLogSettingContentObserver);
    }

    private static void unRegisterSettingsObserver(Context context) {
        if (sLogSettingContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(sLogSettingContentObserver);
            sLogSettingContentObserver = null;
        }
    }

    public static class SettingContentObserver extends ContentObserver {
        public final Context context;

        public SettingContentObserver(Context context) {
            // Callbacks run on the main looper, so level updates and observer notifications from
            // setting changes happen on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            String settingKey = uri.getLastPathSegment();
            // Ignores changes to any other setting, and URIs that have no path.
            if (settingKey == null || !settingKey.equals(KEY)) {
                return;
            }
            String val = getLogSetting(context, settingKey);
            // An empty or cleared setting leaves the current level unchanged and notifies nobody.
            // For example, the text "Debug" sets DEBUG and the observer receives 3.
            if (!TextUtils.isEmpty(val)) {
                Log.setLogLevel(Log.parseLogLevel(val));
                LogSettingObserver observer = Log.getLogSettingObserver();
                if (observer != null) {
                    observer.onLogLevelChanged(Log.sLogLevel);
                }
            }
        }
    }

    public static LogSettingObserver getLogSettingObserver() {
        return sLogSettingObserver;
    }

    public static String getLogSetting(Context context, String key) {
        return getSystemSetting(context, key);
    }

    public static boolean isDebug() {
        return sIsDebug;
    }

    public static void debugEnabled(boolean isDebug) {
        Log.sIsDebug = isDebug;
    }

    private static String getSystemSetting(@NonNull Context context, @NonNull String settingKey) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(settingKey);
        ContentResolver contentResolver = context.getContentResolver();
        return Settings.System.getString(contentResolver, settingKey);
    }

    public static void printMethod(String tag) {
        if (isDebug()) {
            // Index 0 of the stack trace is printMethod itself, so index 1 is its caller. The name
            // plus "()" is printed at DEBUG, which passes printLog because debug is on.
            d(tag, new Throwable().getStackTrace()[1].getMethodName() + "()");
        }
    }

    /**
     * Pairs with traceEnd. Both use elapsedRealtime, so the logged consume value is the
     * milliseconds since markStart, unaffected by wall-clock changes.
     */
    public static long markStart() {
        return SystemClock.elapsedRealtime();
    }

    public static void traceEnd(String tag, String functionName, long start) {
        // Always logs at INFO, bypassing both the threshold and the debug switch.
        android.util.Log.i(tag, functionName + " consume: " + (SystemClock.elapsedRealtime() - start));
    }

    private static String formatString(String format, Object... args) {
        if (format == null) {
            return "";
        }

        // With no arguments the text is returned as is, so a literal % in a plain message is never
        // treated as a format specifier.
        if (args == null || args.length == 0) {
            return format;
        }

        // A format that does not fit its arguments, such as "%d" with a String, falls back to the
        // unformatted text instead of throwing.
        try {
            format = String.format(format, args);
        } catch (IllegalFormatException ignored) {
            // fall through
        }
        return format;
    }

    public static void printLog(int level, String tag, Throwable throwable, String format, Object... args) {
        // Example with sLogLevel at INFO (4) and debug off: DEBUG (3) is dropped and WARN (5)
        // prints. A level outside VERBOSE through ERROR passes this check but matches no branch
        // below, so nothing prints.
        if (!sIsDebug && level < sLogLevel) {
            return;
        }

        if (tag == null) {
            tag = "";
        }

        String msg = formatString(format, args);
        if (level == android.util.Log.VERBOSE) {
            if (throwable == null) {
                android.util.Log.v(tag, msg);
                return;
            }
            android.util.Log.v(tag, msg, throwable);
            return;
        }
        if (level == android.util.Log.DEBUG) {
            if (throwable == null) {
                android.util.Log.d(tag, msg);
                return;
            }
            android.util.Log.d(tag, msg, throwable);
            return;
        }
        if (level == android.util.Log.INFO) {
            if (throwable == null) {
                android.util.Log.i(tag, msg);
                return;
            }
            android.util.Log.i(tag, msg, throwable);
            return;
        }
        if (level == android.util.Log.WARN) {
            if (throwable == null) {
                android.util.Log.w(tag, msg);
                return;
            }
            android.util.Log.w(tag, msg, throwable);
            return;
        }
        if (level == android.util.Log.ERROR) {
            if (throwable == null) {
                android.util.Log.e(tag, msg);
                return;
            }
            android.util.Log.e(tag, msg, throwable);
        }
    }

    public static void registerLogCallback(LogCallback logCallback) {
    }

    public static void v(String tag, String format, Object... args) {
        printLog(android.util.Log.VERBOSE, tag, null, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        printLog(android.util.Log.DEBUG, tag, null, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        printLog(android.util.Log.INFO, tag, null, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        printLog(android.util.Log.WARN, tag, null, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        // The four-argument call resolves to the Throwable overload below with a null throwable,
        // and passes args through as the same array.
        e(tag, format, null, args);
    }

    public static void w(String tag, Throwable throwable) {
        // With no format, formatString returns an empty string, so the line carries only the
        // throwable and its stack trace.
        printLog(android.util.Log.WARN, tag, throwable, null);
    }

    public static void e(String tag, String format, Throwable throwable, Object... args) {
        printLog(android.util.Log.ERROR, tag, throwable, format, args);
    }

    public static void notifyLogLevel(LogSettingObserver observer) {
        // Depends on sContext from init; before init, the requireNonNull in getSystemSetting
        // throws NullPointerException. Unlike the content observer, this sets the level directly
        // and notifies the observer passed in, not the registered one.
        String val = getSystemSetting(sContext, KEY);
        if (!TextUtils.isEmpty(val)) {
            sLogLevel = toLogLevel(val);
            if (observer != null) {
                observer.onLogLevelChanged(sLogLevel);
            }
        }
    }

    private static int toLogLevel(String val) {
        if (TextUtils.isEmpty(val)) {
            return android.util.Log.INFO;
        }
        // Matching is case-insensitive after lowercasing with the default locale. "info" and any
        // unknown word fall to the default branch and give INFO.
        val = val.toLowerCase();
        switch (val) {
            case "verbose":
                return android.util.Log.VERBOSE;
            case "debug":
                return android.util.Log.DEBUG;
            case "warn":
                return android.util.Log.WARN;
            case "error":
                return android.util.Log.ERROR;
            default:
                return android.util.Log.INFO;
        }
    }
}
