/*
 * Sends outgoing messages by handing them to a dedicated background thread that runs each one
 * through a fixed chain of interceptors. send validates the message, starts the thread when the
 * target is a direct device, and posts the message with code 1 to the thread's handler. The
 * handler builds a send chain over the shared interceptor list, starting at index 0, and logs the
 * result code. The thread is created lazily once and torn down by stopThread, after which the next
 * direct-device send recreates it.
 */
package lyra.message;

import app.lyra.MessageSender;
import app.lyra.Result;
import app.lyra.Typed;
import app.mirror.util.FusionUtils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import car.cast.LyraSendChain;

import com.xiaomi.mirror.MirrorLogger;

import interceptor.ChooseChannelInterceptor;
import interceptor.RetryInterceptor;
import interceptor.SendInterceptor;
import interceptor.SessionRecordInterceptor;
import interceptor.WrapperSessionMessageInterceptor;

import java.util.ArrayList;
import java.util.List;

public class LyraMessageSender extends MessageSender {

    /**
     * Static and shared by every chain; the order of the adds in the static block is the index
     * order the chain walks, starting from 0.
     */
    public static final List interceptors = new ArrayList<>();

    static {
        interceptors.add(new WrapperSessionMessageInterceptor());
        interceptors.add(new ChooseChannelInterceptor());
        interceptors.add(new RetryInterceptor());
        interceptors.add(new SessionRecordInterceptor());
        interceptors.add(new SendInterceptor());
    }

    public static List getHandlers() {
        return interceptors;
    }


    public SenderHandler senderHandler;

    public HandlerThread handlerThread;

    private static final String TAG = "LyraMessageSender";

    public static class SenderHandler extends Handler {

        public SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 1, as posted by send, carries a message; anything else is logged and
            // ignored.
            if (msg.what != 1) {
                MirrorLogger.info3(TAG, "can not recognize the type of message, msg.what = " + msg.what);
                return;
            }

            Object obj = msg.obj;

            if (!(obj instanceof OutgoingMessage)) {
                return;
            }

            OutgoingMessage message = (OutgoingMessage) obj;

            // Each message gets a new chain positioned at interceptor 0 over the shared list.
            final LyraSendChain chain = new LyraSendChain(getHandlers(), 0, message);
            Result result = chain.proceed(message);
            MirrorLogger.info3(TAG, "send msg for deviceId = " + message.getDeviceId() + " , res: " + result.errorCode());
        }


    }


    public static abstract class InstanceHolder {
        public static final LyraMessageSender instance = new LyraMessageSender();

        public static LyraMessageSender getInstance() {
            return instance;
        }

    }

    public static LyraMessageSender getInstance() {
        return InstanceHolder.getInstance();
    }


    @Override
    public void send(Typed typed) {
        send((OutgoingMessage) typed);
    }

    public void send(OutgoingMessage message) {

        if (message == null) {
            MirrorLogger.info3(TAG, "message is null");
            return;
        }

        // Only direct-device messages start the thread; other messages are posted only if a thread
        // is already running.
        if (isCarMessage(message)) {
            startThread();
        }

        MirrorLogger.info3(TAG, "queue msg for deviceId = " + message.getDeviceId() + " message = " + message);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = message;

        Handler handler = senderHandler;
        // Example: a message for a non-direct device, sent before any direct-device send or after
        // stopThread, finds no handler and is logged and dropped.
        if (handler == null) {
            MirrorLogger.error3(TAG, "MessageHandler is null, queue msg fail, for deviceId = " + message.getDeviceId() + " message = " + message);
            return;
        }

        handler.sendMessage(msg);

    }


    public final boolean isCarMessage(OutgoingMessage message) {
        if (message == null) {
            MirrorLogger.warn3(TAG, "do not open the MessageHandler for null msg");
            return false;
        }

        if (!FusionUtils.isDirectDevice(message.getDeviceId())) {
            MirrorLogger.info3(TAG, "this deviceId of this msg is not car, can not open the MessageHandler");
            return false;
        }
        return true;

    }


    // 消息发送线程启动.
    public synchronized void startThread() {
        // Being synchronized and guarded by the null check, concurrent callers create at most one
        // thread; getLooper blocks until the started thread has its looper.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("send-car-message");
            handlerThread.start();
            senderHandler = new SenderHandler(handlerThread.getLooper());
            MirrorLogger.debug3(TAG, "start message thread.");
        }
    }

    // 消息发送线程销毁操作
    public synchronized void stopThread() {
        MirrorLogger.debug3(TAG, "stop message thread.");
        if (handlerThread != null) {
            // quitSafely lets messages that are already due finish and drops later ones; clearing
            // both fields lets the next startThread build a fresh thread and handler.
            handlerThread.quitSafely();
        }
        handlerThread = null;
        senderHandler = null;
    }


}
