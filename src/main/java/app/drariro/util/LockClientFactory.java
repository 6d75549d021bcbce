/*
 * Static helpers that build a bounded thread pool, run callbacks so that exceptions are logged
 * instead of thrown, and check whether a content provider exists.
 */
package app.drariro.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class LockClientFactory {

    public static ThreadPoolExecutor newThreadPool(int coreSize, int maxSize, String name) {
        // At most 64 tasks wait in a fair queue. When the queue is full and maxSize threads are
        // busy, the oldest waiting task is dropped without notice to make room for the new one.
        // Idle threads, core ones included, end after 10 seconds.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                coreSize,
                maxSize,
                10,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(64, true),
                new NamedThreadFactory(name),
                new ThreadPoolExecutor.DiscardOldestPolicy());

        try {
            threadPool.allowCoreThreadTimeOut(true);
        } catch (Throwable cause) {
            // ignored
        }
        return threadPool;
    }

    public static void runSafely(Runnable runnable) {
        // Only Exception is caught, so an Error still propagates to the caller.
        try {
            runnable.run();
        } catch (Exception e) {
            // eat this exception.
            Log.e("Sugar", "eat exception", e);
        }
    }

    public static void acceptSafely(Object obj, Callback consumer) {
        try {
            consumer.accept(obj);
        } catch (Exception e) {
            // eat this exception.
            Log.e("Sugar", "eat exception", e);
        }
    }

    public static boolean hasProvider(Context context, String authority){
        ContentResolver contentResolver = context.getContentResolver();
        // A null client means no provider answers for the authority. A non-null client is released
        // at once, so the call only checks for the provider and keeps nothing open.
        ContentProviderClient client = Objects.requireNonNull(contentResolver).acquireContentProviderClient(authority);
        boolean hasProvider =  client != null;
        if (client != null) {
            client.release();
        }
        return hasProvider;
    }

}
