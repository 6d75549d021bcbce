/*
 * Holds the application Context, set once by attach, and hands it out through obtainContext. A
 * caller that arrives before attach gets null and may leave a listener, which is called on the
 * main thread after attach. The lock makes the null check plus listener add atomic with the
 * assignment in attach, so each listener is either returned the context directly or queued before
 * the post that drains the list.
 */
package app.context;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageCache {
    public volatile Context appContext;
    public List<ContextListener> listeners = new CopyOnWriteArrayList<>();
    public final Object lock = new Object();

    public interface ContextListener {
        void onAttached(Context context);
    }

    public static abstract class InstanceHolder {
        /**
         * Created eagerly when the holder class loads.
         */
        public static PageCache instance = new PageCache();

        public static PageCache getInstance() {
            return instance;
        }
    }

    public static PageCache getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 获取ApplicationContext；尚未attach时登记listener，attach后在主线程回调
     * */
    public Context obtainContext(ContextListener listener) {
        // Fast path without locking; the volatile field makes a published context visible.
        if (this.appContext != null) {
            return this.appContext;
        }

        if (listener != null) {
            synchronized (lock) {
                if (this.appContext == null) {
                    this.listeners.add(listener);
                }
                // May return a non-null context if attach won the race, in which case the listener
                // is not queued.
                return this.appContext;
            }
        }
        // Without a listener, the result is simply null before attach.
        return this.appContext;
    }

    public void attach(Context appContext) {
        // Once a context is set, later attach calls leave it unchanged.
        if (this.appContext != null) {
            return;
        }

        synchronized (lock) {
            // Keeps the application context, not the Context passed in.
            this.appContext = appContext.getApplicationContext();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ContextListener listener : PageCache.this.listeners) {
                    listener.onAttached(PageCache.this.appContext);
                }
                // Iteration runs over a copy-on-write snapshot; clearing afterwards means each
                // listener fires once.
                PageCache.this.listeners.clear();
            }
        });
    }
}
