/*
 * Tells the car which phone package is active by sending an event message that carries the package
 * name from the main looper. sendHintMessage drops calls while disabled and names equal to the
 * last one sent. It sends non-empty names at once and delays empty ones by 500 ms, and a non-empty
 * name cancels anything queued. currentPackage changes only when the handler actually sends.
 * enable opens the gate and pushes the active package, and disable closes it and clears the queue
 * and state.
 */
package app.audio2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.audio.MirrorMediaSessionManager;
import car.CarAdapter;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.proto.AudioFocus;

import java.util.List;

/**
 * 根据消息指引手机
 */
public abstract class HintHelper {

    /**
     * Hints are posted with what=1, so removeMessages(1) drops every queued hint, delayed clears
     * included.
     */
    public static final HintHandler handler = new HintHandler(Mirror.getApp().getMainLooper());
    // 默认没有激活
    public volatile static boolean enabled = false;
    // 当前发出去包名
    public static String currentPackage = "";

    public static String setCurrentPackage(String currentPackage) {
        HintHelper.currentPackage = currentPackage;
        return currentPackage;
    }

    /**
     * A pending MEDIA-channel focus takes priority over the current controller, and the first such
     * entry with focus info is used. Returns an empty string when neither exists, and
     * sendHintMessage treats that as a clear.
     */
    public static String getActivePackage() {
        if (!AudioFocusHelper.getInstance().getInactiveFocuses().isEmpty()) {
            List<AudioFocusWrapper> inactiveFocuses = AudioFocusHelper.getInstance().getInactiveFocuses();
            for (AudioFocusWrapper wrapper : inactiveFocuses) {
                if (wrapper.channelType == AudioFocus.ProtoAudioFocus.ChannelType.MEDIA) {
                    if (wrapper.audioFocusInfo != null) {
                        return wrapper.audioFocusInfo.getPackageName();
                    }
                }
            }
        }

        if (MirrorMediaSessionManager.getInstance().getCurrentController() != null) {
            return MirrorMediaSessionManager.getInstance().getCurrentController().getPackageName();
        }
        return "";
    }

    public static String getCurrentPackage() {
        return currentPackage;
    }

    public static void reset() {
        MirrorLogger.info3("HintHelper", "reset");
        sendHintMessage("");
    }

    public static void sendHintMessage(String pkg) {
        MirrorLogger.info3("HintHelper", "sendHintMessage start : " + pkg);
        if (!enabled) {
            MirrorLogger.info3("HintHelper", "not enable : " + pkg);
            return;
        }

        // Only a non-empty name cancels queued messages, so a delayed clear is replaced by a real
        // package. An empty name leaves earlier queued messages in place.
        if (!pkg.isEmpty()) {
            MirrorLogger.info3("HintHelper", "---------clear old message");
            handler.removeMessages(1);
        }

        // currentPackage holds what the handler last sent, so a name that is queued but not yet
        // handled is not deduplicated. An empty name is also dropped here when nothing is
        // currently hinted.
        if (pkg.equals(currentPackage)) {
            MirrorLogger.info3("HintHelper", "*** same pkg ,do not send :" + pkg);
            return;
        }

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = pkg;

        // 如果是空消息延时发送
        if (pkg.isEmpty()) {
            // During the 500 ms delay a non-empty name can still cancel this clear before it
            // reaches the car.
            handler.sendMessageDelayed(msg, 500l);
        } else {
            handler.sendMessage(msg);
        }
    }

    public static void sendHintForConnected() {
        String pkg = getActivePackage();
        MirrorLogger.info3("HintHelper", "sendWhenConnect , pkg = " + pkg);
        sendHintMessage(pkg);
    }

    public static void enable() {
        // The flag must be set first, because sendHintForConnected goes through sendHintMessage,
        // which returns early while disabled.
        enabled = true;
        sendHintForConnected();
    }

    public static void disable() {
        enabled = false;
        handler.removeMessages(1);
        // Clearing currentPackage makes the next enable resend the active package even if it has
        // not changed.
        currentPackage = "";
    }

    public static class HintHandler extends Handler {
        public HintHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String pkg = (String) msg.obj;

            // The name is recorded before sending so later sendHintMessage calls deduplicate
            // against it. Event 41 carries the name in strValue, and an empty value means a clear.
            setCurrentPackage(pkg);

            MirrorLogger.info3("HintHelper", ">>>>>>>>>>>>  send hint message pkg = " + pkg);
            SimpleEventMessage sem = new SimpleEventMessage();
            sem.event = 41;
            sem.strValue = pkg;
            CarAdapter.sendMessage(sem, null, null);
        }
    }
}
