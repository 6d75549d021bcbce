/*
 * Tracks whether a file send is in progress with a two-state flag guarded by lock, and returns it
 * to idle after 40 seconds through a runnable posted on the main-thread Handler unless finishSend
 * runs first. tryMarkSending gives one caller the right to send until the state is reset.
 */
package app.remote;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.mirror.MirrorLogger;

public class TouchFileHelper {
    private final static int idleStatus = 0;
    private final static int sendingStatus = 1;
    public volatile int status = idleStatus;
    public final Object lock = new Object();
    public final Runnable idleTimeout = () -> {
        synchronized (lock) {
            MirrorLogger.debug3("TouchFileHelper", "change to idleStatus because overtime");
            status = idleStatus;
        }
    };
    public final Handler handler = new Handler(Looper.getMainLooper());
    public void markSending() {
        synchronized (lock) {
            status = sendingStatus;
            // This does not cancel a timeout posted earlier, so that earlier one may reset the
            // state sooner than 40 seconds after this call.
            handler.postDelayed(idleTimeout, 40 * 1000);
        }
    }

    public void finishSend() {
        MirrorLogger.debug3("TouchFileHelper", "prepare send finish");
        synchronized (lock) {
            // Handler.removeCallbacks drops every pending post of idleTimeout, including ones
            // queued by repeated markSending calls.
            handler.removeCallbacks(idleTimeout);
            status = idleStatus;
        }
    }

    //尝试标记文件需要被发送, 如果已经标记则不再重复发送
    public boolean tryMarkSending() {
        synchronized (lock) {
            MirrorLogger.debug3("TouchFileHelper","sendStatus: " + status);
            // Check and set happen under one lock, so of two concurrent callers only one gets
            // true.
            if (status != sendingStatus) {
                status = sendingStatus;
                handler.postDelayed(idleTimeout, 40 * 1000);
                return true;
            } else {
                return false;
            }
        }
    }
}
