package trace;

import android.util.Log;

/**
 * Logs a resource when it is taken (trace) and when it is let go (release).
 */
public final class ResourceTrace {
    private static final String TAG = "ResourceTrace";

    private ResourceTrace() {
    }

    public static void trace(Object resource) {
        Log.d(TAG, "trace " + resource);
    }

    public static void release(Object resource) {
        Log.d(TAG, "release " + resource);
    }
}
