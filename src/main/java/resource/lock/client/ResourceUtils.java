/*
 * Helpers for the resource lock content provider: a provider call with bounded retries, and a
 * check for whether that provider can be reached.
 */
package resource.lock.client;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import app.resource.lock.ResourceLockLog;

import java.util.Objects;

public abstract class ResourceUtils {

    /**
     * Calls the content provider, retrying with a growing delay until a result
     * arrives, 10 retries are used up or 500 ms have passed.
     */
    public static Bundle callWithRetry(Context context, Uri contentUri, String method, Bundle bundle) {
        final long start = SystemClock.uptimeMillis();
        long backoff = 0;
        int retryCount = 0;
        final long maxWaitTime = 500;
        final int maxRetryCount = 10;
        for (; ; ) {
            ResourceLockLog.debug("ResourceUtils", "call: retryCount=" + retryCount + ", nextDelay=" + backoff);
            // The first attempt runs without delay; later ones sleep the backoff computed at the
            // end of the previous pass.
            if (retryCount > 0) {
                SystemClock.sleep(backoff);
            }
            try {

                // A null Bundle and a thrown exception both count as a failed attempt and lead to
                // another try.
                final Bundle res = context.getContentResolver().call(contentUri, method, null, bundle);
                if (res != null) {
                    return res;
                }
            } catch (Exception e) {
                ResourceLockLog.warn("ResourceUtils", "call: error", e);
            }
            if (++retryCount > maxRetryCount) {
                break;
            }
            long waitTime = maxWaitTime - (SystemClock.uptimeMillis() - start);
            if (waitTime <= 0) {
                break;
            }
            // Delays grow 40, 80, 100, 100 ms, each capped by the time left; e.g. if 460 ms have
            // passed after the second failure, the next delay is min(80, 40) = 40 ms.
            if (retryCount == 1) {
                backoff = Math.min(40, waitTime);
            } else {
                backoff = Math.min(backoff * 2, Math.min(100, waitTime));
            }
        }
        return null;
    }


    public static boolean isLyraRuntimeSupported(Context context) {
        ContentProviderClient providerClient = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // requireNonNull turns a null resolver into an exception, which the catch below
            // reports as unsupported.
            providerClient = Objects.requireNonNull(contentResolver)
                    .acquireContentProviderClient("com.xiaomi.resource.lock");
            ResourceLockLog.info("ResourceUtils", "isLyraRuntimeSupported: " + providerClient);
            return providerClient != null;
        } catch (Exception e) {
            ResourceLockLog.error("ResourceUtils", "isLyraRuntimeSupported: ", e);
        } finally {
            // The client is released on every path, since only whether it could be acquired
            // matters.
            if (providerClient != null) providerClient.release();
        }
        return false;
    }


}
