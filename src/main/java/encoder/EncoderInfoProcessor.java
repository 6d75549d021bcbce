/*
 * Collects encoder setting changes from any thread and applies them to a weakly held
 * ScreenHardEncoder on one dedicated handler thread. Infos with one of three listed reasons are
 * applied at once. Infos with any other reason wait in a deque that holds one info per reason,
 * newest at the head, and a check that repeats every 10 seconds applies only that head and drops
 * the rest. Each applied info restarts that 10 second wait. start must run before addEncoderInfo
 * has any effect, and stop hands teardown to the handler thread, which quits unless start has run
 * again.
 */
package encoder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.mirror.MirrorLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedDeque;

public class EncoderInfoProcessor {
    private static final String TAG = "EncoderInfoProcessor";

    /**
     * Milliseconds between checks of the deferred infos, and also the wait after an info is
     * applied at once.
     */
    private static final int LATEST_EFFECTIVE_INFO_CHECK_DELAY = 10 * 1000;
    private static final int MSG_CHECK_LATEST_EFFECTIVE_INFO = 1;
    private static final int MSG_ADD_NEW_INFO = 2;
    private static final int MSG_STOP_PROCESSOR = 3;

    public EncoderInfoHandler handler;

    public final Object lock = new Object();
    public HandlerThread handlerThread;
    /**
     * Deferred infos, newest at the head; the code here changes it only from the handler thread.
     */
    public ConcurrentLinkedDeque<EncoderInfo> queue;
    /**
     * Read without the lock by callers on other threads.
     */
    public volatile boolean started;
    public WeakReference<ScreenHardEncoder> listener;

    public EncoderInfoProcessor() {
        queue = new ConcurrentLinkedDeque<>();
        started = false;
    }

    public void start() {
        if (started) {
            MirrorLogger.debug3(TAG, "already start");
            return;
        }
        MirrorLogger.debug3(TAG, "processor start");

        // Set before taking the lock; the thread and handler are reused if a previous quit has not
        // yet cleared them.
        started = true;
        synchronized (lock) {
            if (handlerThread == null) {
                // Priority -20 is the most favoured Linux nice value.
                handlerThread = new HandlerThread("encoder-info-check", -20);
                handlerThread.start();
            }
            if (handler == null) {
                handler = new EncoderInfoHandler(handlerThread.getLooper());
            }
            // Starts the periodic check at once; each check schedules the next one.
            handler.sendEmptyMessage(MSG_CHECK_LATEST_EFFECTIVE_INFO);
        }
    }

    public void setListener(ScreenHardEncoder screenHardEncoder) {
        // Held weakly so the processor does not keep the encoder alive; notifyListener skips
        // updates once the encoder is collected.
        listener = new WeakReference<ScreenHardEncoder>(screenHardEncoder);
    }

    public void stop() {
        MirrorLogger.debug3(TAG, "processor stop");
        // Cleared before posting, so the stop message, handled later, finds it false unless start
        // runs in between.
        started = false;
        synchronized (lock) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_STOP_PROCESSOR);
            }
        }
    }

    public void addEncoderInfo(EncoderInfo encoderInfo) {
        if (!started) {
            MirrorLogger.warn3(TAG, "addEncoderInfo, not started, ignore");
            return;
        }

        // Reads handler under the lock only to skip the task when there is none; runOnHandler
        // checks it again.
        EncoderInfoHandler currentHandler;
        synchronized (lock) {
            currentHandler = handler;
        }
        if (currentHandler != null) {
            runOnHandler(() -> {
                MirrorLogger.debug3(TAG, "addEncoderInfo, info:" + encoderInfo);

                // These three reasons skip the deque: they go out as MSG_ADD_NEW_INFO and are
                // applied when the handler reaches that message, after any tasks already queued.
                if (ChangeReason.FROM_SIZE_CHANGED == encoderInfo.reason ||
                        ChangeReason.FROM_INTERACTIVE_CHANGED == encoderInfo.reason ||
                        ChangeReason.FROM_MIPLAY_ADAPTIVE_CHANGED == encoderInfo.reason) {
                    synchronized (lock) {
                        Message message = Message.obtain();
                        message.what = MSG_ADD_NEW_INFO;
                        message.obj = encoderInfo;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    }
                } else {
                    // Drops the earlier info with the same reason, so the deque keeps one per
                    // reason; two FROM_TEMPERATURE_CHANGED infos within one period leave only the
                    // second.
                    boolean isRemoveFirst = false;
                    EncoderInfo encoderInfoFirst = null;
                    for (EncoderInfo info : queue) {
                        if (info.reason == encoderInfo.reason) {
                            isRemoveFirst = true;
                            encoderInfoFirst = info;
                            break;
                        }
                    }
                    if (isRemoveFirst) {
                        MirrorLogger.debug3(TAG, "addEncoderInfo, remove info with the same reason:" + encoderInfoFirst);
                        queue.remove(encoderInfoFirst);
                    }

                    // The head is the newest info, the one checkEncoderInfo applies next.
                    if (!queue.offerFirst(encoderInfo)) {
                        MirrorLogger.warn3(TAG, "addEncoderInfo, failed to insert new info:" + encoderInfo);
                    }
                }
            });
        }
    }

    /**
     * Applies an urgent info at once, discards every deferred info, and moves the next periodic
     * check to a full 10 seconds from now.
     */
    public final void applyEncoderInfo(EncoderInfo encoderInfo) {
        MirrorLogger.debug3(TAG, "applyEncoderInfo, highest priority info:" + encoderInfo);
        notifyListener(encoderInfo);
        if (!queue.isEmpty()) {
            queue.clear();
        }
        synchronized (lock) {
            if (handler != null) {
                handler.removeMessages(MSG_CHECK_LATEST_EFFECTIVE_INFO);
                handler.sendEmptyMessageDelayed(MSG_CHECK_LATEST_EFFECTIVE_INFO,
                        LATEST_EFFECTIVE_INFO_CHECK_DELAY);
            }
        }
    }

    /**
     * Periodic step that applies only the deque head, the newest info, and drops the older ones.
     * Once stopped it returns without rescheduling, which ends the loop.
     */
    public final void checkEncoderInfo() {
        if (!started) {
            MirrorLogger.warn3(TAG, "checkEncoderInfo, not start, ignore.");
            return;
        }

        if (!queue.isEmpty()) {
            EncoderInfo info = queue.pollFirst();
            if (info != null) {
                MirrorLogger.debug3(TAG, "checkEncoderInfo, process latest info:" + info);
                notifyListener(info);
            }
            // the earlier messages in the queue should be discarded
            queue.clear();
        }

        // Schedules the next check; unlike applyEncoderInfo, it does not first remove pending
        // checks.
        synchronized (lock) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MSG_CHECK_LATEST_EFFECTIVE_INFO,
                        LATEST_EFFECTIVE_INFO_CHECK_DELAY);
            }
        }
    }

    /**
     * Picks the encoder call from the info: a config means a resize; otherwise a bitRate of 0 or
     * less updates only fps, so bitRate 0 and fps 30 call updateVideoEncoderFps(30), and a
     * positive bitRate updates both.
     */
    public final void notifyListener(EncoderInfo encoderInfo) {
        if (listener == null || encoderInfo == null) {
            return;
        }

        ScreenHardEncoder listenerHardEncoder = listener.get();
        if (listenerHardEncoder != null) {
            if (encoderInfo.config != null) {
                // for resize scene
                listenerHardEncoder.resizeDisplay(encoderInfo.config,
                        encoderInfo.needUpdateFpsBitrateWhenResize);
            } else {
                if (encoderInfo.bitRate <= 0) {
                    // only need to update fps
                    listenerHardEncoder.updateVideoEncoderFps(encoderInfo.fps);
                } else {
                    listenerHardEncoder.updateVideoEncoder(encoderInfo.bitRate, encoderInfo.fps);
                }
            }
        }
    }

    /**
     * Reached from MSG_STOP_PROCESSOR. It drops pending messages and clears handler, so later
     * runOnHandler calls only log. The looper then handles messages already due before it exits.
     */
    public final void quit() {
        MirrorLogger.debug3(TAG, "processor quit");
        synchronized (lock) {
            if (handler != null) {
                handler.removeMessages(MSG_CHECK_LATEST_EFFECTIVE_INFO);
                handler.removeMessages(MSG_ADD_NEW_INFO);
                handler.removeMessages(MSG_STOP_PROCESSOR);
                handler = null;
            }

            if (handlerThread != null) {
                handlerThread.getLooper().quitSafely();
                handlerThread.quitSafely();
                handlerThread = null;
            }
        }
    }

    /**
     * Runs the task inline when already on the handler thread and posts it otherwise; holding the
     * lock keeps quit from clearing handler in between.
     */
    public void runOnHandler(Runnable runnable) {
        if (runnable == null) {
            MirrorLogger.warn3(TAG, "runnable is null, ignore.");
            return;
        }
        synchronized (lock) {
            if (handler != null) {
                if (handler.getLooper().isCurrentThread()) {
                    runnable.run();
                } else {
                    handler.post(runnable);
                }
                return;
            }
        }
        MirrorLogger.warn3(TAG, "handler is null, should not arrive here!!!");
    }

    /**
     * Dispatches the three message kinds to the processor's methods on the handler thread.
     */
    public class EncoderInfoHandler extends Handler {

        public EncoderInfoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            MirrorLogger.debug3(TAG, "process encoder info, what:" + msg.what
                    + ", queue size:" + queue.size());
            switch (msg.what) {
                case MSG_CHECK_LATEST_EFFECTIVE_INFO:
                    checkEncoderInfo();
                    break;
                case MSG_ADD_NEW_INFO:
                    applyEncoderInfo((EncoderInfo) msg.obj);
                    break;
                case MSG_STOP_PROCESSOR:
                    // Quits only if started is still false, so a start made after stop keeps the
                    // thread.
                    synchronized (lock) {
                        if (!started) {
                            quit();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
