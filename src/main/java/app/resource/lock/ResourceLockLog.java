/*
 * Wrappers over android.util.Log that prefix each tag with ResourceLock-, so the tag RulesManager
 * is logged as ResourceLock-RulesManager. Each method logs at the level its name gives.
 */
package app.resource.lock;

import android.util.Log;

public abstract class ResourceLockLog {
    public static final String TAG_PREFIX = "ResourceLock-";

    public static void info(String tag, String msg) {
        String tagNew = TAG_PREFIX + tag;
        Log.i(tagNew, msg);
    }

    public static void debug(String tag, String msg) {
        String tagNew = TAG_PREFIX + tag;
        Log.d(tagNew, msg);
    }

    public static void error(String tag, String msg) {
        String tagNew = TAG_PREFIX + tag;
        Log.e(tagNew, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        String tagNew = TAG_PREFIX + tag;
        Log.e(tagNew, msg, throwable);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        String tagNew = TAG_PREFIX + tag;
        Log.w(tagNew, msg, throwable);
    }
}
