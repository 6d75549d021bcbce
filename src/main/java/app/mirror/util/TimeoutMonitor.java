/*
 * Runs a callback on the main thread once a deadline passes for a token, unless the timeout is
 * cancelled first. One background HandlerThread serves one handler per token. postTimeout stores
 * the callback and sends a message with the absolute deadline, which the handler turns into a
 * delayed timeout message. The handlers and runnables maps, keyed by token equality, are shared
 * between calling threads and the worker thread.
 */
package app.mirror.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;

import java.util.concurrent.ConcurrentHashMap;

public class TimeoutMonitor {
    private final ConcurrentHashMap<Object, MonitorHandler> handlers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Object, Runnable> runnables = new ConcurrentHashMap<>();
    private HandlerThread thread;
    private Handler mainHandler;

    /**
     * Created on the first getInstance call, which starts the worker thread once.
     */
    private static class InstanceHolder {
        private static final TimeoutMonitor shared = new TimeoutMonitor();

    }
    private TimeoutMonitor() {
        thread = new HandlerThread("TimeoutMonitor");
        thread.start();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static TimeoutMonitor getInstance() {
        return InstanceHolder.shared;
    }

    private class MonitorHandler extends Handler {
        private static final int MSG_MONITOR = 1;

        private static final int MSG_TIMEOUT = 2;
        private static final int MSG_CANCEL = 3;
        private static final int MSG_RESPONSE = 4;

        private Object token;

        public MonitorHandler(Object token) {
            super(thread.getLooper());
            this.token = token;
        }

        @Override
        public void handleMessage(Message msg) {
            Runnable response;
            switch (msg.what) {
                case MSG_MONITOR:
                    MirrorLogger.debug3("TimeoutMonitor", "MSG_MONITOR");
                    // msg.obj is an absolute uptime deadline: posting at uptime 10000 with
                    // duration 3000 gives 13000, so time spent in the queue counts toward the
                    // timeout.
                    long timeoutTime = (long) msg.obj;
                    removeMessages(MSG_TIMEOUT);
                    Message m = obtainMessage(MSG_TIMEOUT);
                    sendMessageAtTime(m, timeoutTime);
                    handlers.put(token, this);
                    break;

                // Runs the callback at once and drops the pending timeout.
                case MSG_RESPONSE:
                    response = runnables.remove(token);
                    if (response != null) {
                        mainHandler.post(response);
                    }
                    removeMessages(MSG_TIMEOUT);
                    handlers.remove(token);
                    break;

                case MSG_TIMEOUT:
                    MirrorLogger.debug3("TimeoutMonitor", "MSG_TIMEOUT");
                    // The runnable is removed before posting, so a later message for the same
                    // token cannot run it a second time.
                    response = runnables.remove(token);
                    if (response != null) {
                        mainHandler.post(response);
                    }
                    handlers.remove(token);
                    break;
                case MSG_CANCEL:
                    // The runnable is discarded without being run.
                    response = runnables.remove(token);
                    removeMessages(MSG_TIMEOUT);
                    handlers.remove(token);
                    break;
            }
            TextUtils.isEmpty("");
        }
    }

    /**
     * Posting again for a token replaces its callback and restarts the clock: pending monitor,
     * timeout and cancel messages are removed before the new monitor message goes to the front of
     * the queue.
     */
    public synchronized void postTimeout(Object token, long timeoutDuration, Runnable runnable) {
        MonitorHandler handler = handlers.get(token);
        if (handler == null) {
            handler = new MonitorHandler(token);
            handlers.put(token, handler);
        }
        runnables.put(token, runnable);

        long time = SystemClock.uptimeMillis() + timeoutDuration;
        handler.removeMessages(MonitorHandler.MSG_MONITOR);
        handler.removeMessages(MonitorHandler.MSG_TIMEOUT);
        handler.removeMessages(MonitorHandler.MSG_CANCEL);

        Message m = handler.obtainMessage(MonitorHandler.MSG_MONITOR, time);
        handler.sendMessageAtFrontOfQueue(m);
    }

    @Override
    public void finalize() throws Throwable {
        thread.quit();
        super.finalize();
    }

    /**
     * Asynchronous: the cancel is handled on the worker thread, and a token with no handler is
     * ignored.
     */
    public void cancelTimeout(Object token) {
        MonitorHandler handler = handlers.get(token);
        if (handler != null) {
            Message m = handler.obtainMessage(MonitorHandler.MSG_CANCEL);
            m.sendToTarget();
        }
    }

}
