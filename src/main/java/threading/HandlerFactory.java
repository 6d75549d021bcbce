package threading;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.drariro.util.NamedThreadFactory;

/**
 * Named handler threads and thread pools.
 */
public abstract class HandlerFactory {

    /**
     * A started HandlerThread and a Handler on its looper.
     */
    public static class HandlerHolder {
        public final HandlerThread thread;
        public final Handler handler;

        public HandlerHolder(HandlerThread thread, Handler handler) {
            this.thread = thread;
            this.handler = handler;
        }

        public Handler getHandler() {
            return handler;
        }
    }

    public static HandlerHolder createHandler(String name, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new HandlerHolder(thread, new Handler(thread.getLooper(), callback));
    }

    /**
     * A pool of a fixed size with an unbounded queue; a null factory names the threads after name.
     */
    public static ExecutorService createExecutor(String name, int threads, RejectedExecutionHandler rejectedHandler,
            ThreadFactory factory) {
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                factory != null ? factory : new NamedThreadFactory(name), rejectedHandler);
    }
}
