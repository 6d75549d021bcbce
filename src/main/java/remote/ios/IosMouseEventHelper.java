/*
 * Forwards iOS mouse messages to CastMessageHandler, holding back a press that comes too soon
 * after the matching release on the same client and screen. Releases (actions 2 and 5) store their
 * uptime in lastActionTimes under a client_screen_action key. Presses (actions 1 and 4) map to
 * their release key, and if that release came less than 40 ms ago the calling thread sleeps the
 * full 40 ms before forwarding. clearActionTimes drops both release entries for a client and
 * screen.
 */
package remote.ios;

import android.os.SystemClock;

import cast.control.CastMessageHandler;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.MouseMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class IosMouseEventHelper {
    private static final String TAG = "IOSMouseEventHelper";
    // 鼠标事件间隔
    private static final long THRESHOLD_MILLIS = 40L;
    // 上一次鼠标抬起操作的时间
    public static final Map<String, Long> lastActionTimes = new ConcurrentHashMap<>();

    public static String buildActionKey(String clientId, int screenId, String actionString) {
        // Joins the parts with underscores, so client c1 on screen 2 gives "c1_2_" followed by the
        // action string.
        return String.join("_", clientId, String.valueOf(screenId), actionString);
    }

    public static String getUniqueUpActionKey(MouseMessage mouseMessage, String clientId) {
        // Release actions keep their own key; only presses 1 and 4 are rewritten to their release,
        // so a press looks up the time that its release stored.
        String actionString = MouseMessage.getActionString(mouseMessage.action);
        // 按下动作对应的抬起动作：1 -> 2，4 -> 5
        if (mouseMessage.action == 1) {
            actionString = MouseMessage.getActionString(2);
        }

        if (mouseMessage.action == 4) {
            actionString = MouseMessage.getActionString(5);
        }
        MirrorLogger.debug3(TAG, "getUniqueUpActionKey: actionString = " + actionString);
        return buildActionKey(clientId, mouseMessage.screenId, actionString);
    }

    /**
     * 按下事件若距同一屏幕上次对应的抬起事件不足间隔，则先延迟；抬起事件记录时间；最后交给投屏消息处理
     *
     * @param mouseMessage  鼠标事件
     * @param clientId      客户端id
     */
    public static void dispatchMouseEvent(MouseMessage mouseMessage, String clientId) {
        // Obtain the current system time
        long currentActionTime = SystemClock.uptimeMillis();
        // 距离上次鼠标抬起的时间间隔
        long timeDifference;
        String uniqueUpActionKey;

        // 按下事件：距上次抬起过近时延迟
        if (mouseMessage.action == 1 || mouseMessage.action == 4) {
            uniqueUpActionKey = getUniqueUpActionKey(mouseMessage, clientId);
            Long previousUpActionTime = lastActionTimes.get(uniqueUpActionKey);
            if (previousUpActionTime != null) {
                // Calculate the time difference
                timeDifference = currentActionTime - previousUpActionTime;
                // Example: a release at 1000 ms and a press at 1025 ms give 25, which is under 40,
                // so the thread waits 40 ms. An interrupt is only logged, and the event is still
                // forwarded.
                if (timeDifference < THRESHOLD_MILLIS) {
                    try {
                        Thread.sleep(THRESHOLD_MILLIS);
                    } catch (InterruptedException e) {
                        MirrorLogger.error2(TAG, "handleMouseEventMessage: InterruptedException = " + e.getMessage(), e);
                    }
                }
            }
        }

        // 记录上次鼠标抬起时间
        if (mouseMessage.action == 5 || mouseMessage.action == 2) {
            uniqueUpActionKey = getUniqueUpActionKey(mouseMessage, clientId);
            // Only releases are stored, so a press never overwrites the time that its own delay
            // check reads.
            lastActionTimes.put(uniqueUpActionKey, SystemClock.uptimeMillis());
        }

        CastMessageHandler.getInstance().handleMouseMessage(mouseMessage, clientId);
    }

    /**
     * Removes the recorded up-action times (actions 2 and 5) from `lastActionTimes`
     * for the given client and screen.
     *
     * @param clientId The unique identifier of the client to clear actions for.
     * @param screenId The ID of the screen to clear actions for.
     */
    public static void clearActionTimes(String clientId, int screenId) {
        String leftUpActionKey = IosMouseEventHelper.buildActionKey(clientId, screenId, MouseMessage.getActionString(2));
        String rightUpActionKey = IosMouseEventHelper.buildActionKey(clientId, screenId, MouseMessage.getActionString(5));

        lastActionTimes.remove(leftUpActionKey);
        lastActionTimes.remove(rightUpActionKey);
    }
}
