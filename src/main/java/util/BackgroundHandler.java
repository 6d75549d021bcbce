/*
 * Handler bound to its own background looper thread at display priority; the static instance
 * creates that thread when the class loads.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BackgroundHandler extends Handler {
    public final long threadId;
    public static final BackgroundHandler instance = new BackgroundHandler();

    public BackgroundHandler() {
        super(createThread().getLooper());
        // ID of the thread that runs this handler's messages.
        threadId = getLooper().getThread().getId();
    }

    public static HandlerThread createThread() {
        HandlerThread thread = new HandlerThread("BackgroundHandler", Process.THREAD_PRIORITY_DISPLAY);
        thread.start();
        return thread;
    }

    public static BackgroundHandler getInstance() {
        return instance;
    }
}
