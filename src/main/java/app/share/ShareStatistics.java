/*
 * Static helpers that build small parameter maps and send them through ReportUtils.trackWithTip
 * under fixed category and event-id pairs. They cover the connect result with its duration and
 * failure reason, the disconnect duration, and the drag outcome.
 */
package app.share;

import android.content.Context;

import com.xiaomi.continuity.channel.Channel;

import java.util.HashMap;
import java.util.Map;

import app.common.ReportUtils;
import errors.DisconnectReasons;
import app.context.PageCache;

public abstract class ShareStatistics {
    private static final String CATEGORY_FUNCTION_ENABLE = "function_enable";
    private static final String CATEGORY_DISCONNECT = "disconnect";
    private static final String CATEGORY_DRAG = "drag";
    private static final String EVENT_ID_FUNCTION_ENABLE = "758.0.0.0.35593";
    private static final String EVENT_ID_DISCONNECT = "758.0.0.0.36491";
    private static final String EVENT_ID_DRAG = "758.0.0.0.35591";
    private static final String KEY_CONNECT_RESULT = "connect_result";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_FAIL_REASON = "fail_reason";
    private static final String KEY_DRAG_RESULT = "drag_result";
    private static final String VALUE_SUCCESS = "success";
    private static final String VALUE_FAIL = "fail";
    private static final String VALUE_FAIL_REASON_USER_CANCEL = "user canceled";
    private static final String VALUE_FAIL_CHANNEL_CREATION = "failed to createChannel";
    private static final String VALUE_FAIL_CONNECTION_LOCK = "failed to get connectionLock";
    private static final String VALUE_FAIL_ENABLE_WIFI = "failed to enable wifi";

    /**
     * Nothing is reported without a context from PageCache. On failure with isDisconnectFail, the
     * reason text comes from DisconnectReasons. Otherwise codes -100, -102 and -101 map to fixed
     * strings, and any other code leaves fail_reason out. Example: success false, isDisconnectFail
     * false and reason -102 give connect_result fail with the wifi message.
     */
    public static void reportConnectResult(boolean success, long duration, boolean isDisconnectFail, int reason) {
        Context context = PageCache.getInstance().obtainContext(null);
        if (context == null) {
            return;
        }
        Map params = new HashMap(8);
        params.put(KEY_CONNECT_RESULT, success ? VALUE_SUCCESS : VALUE_FAIL);
        params.put(KEY_DURATION, duration);
        String failReason = null;
        if (!success) {
            if (isDisconnectFail) {
                failReason = DisconnectReasons.getReasonText(context, reason);
            } else if (reason == -100) {
                failReason = VALUE_FAIL_CHANNEL_CREATION;
            } else if (reason == -102) {
                failReason = VALUE_FAIL_ENABLE_WIFI;
            } else if (reason == -101) {
                failReason = VALUE_FAIL_CONNECTION_LOCK;
            }
            if (failReason != null) {
                params.put(KEY_FAIL_REASON, failReason);
            }
        }
        ReportUtils.trackWithTip(CATEGORY_FUNCTION_ENABLE, EVENT_ID_FUNCTION_ENABLE, params);
    }

    /**
     * Uses the same key text as KEY_DURATION and needs no context.
     */
    public static void reportDisconnect(long duration) {
        Map params = new HashMap(8);
        params.put("duration", duration);
        ReportUtils.trackWithTip(CATEGORY_DISCONNECT, EVENT_ID_DISCONNECT, params);
    }

    /**
     * Reported only for channel role 1. Result 2 records fail with the user-cancel reason, and 3
     * records fail with the caller's reason. Any other result stores the reason string itself as
     * drag_result.
     */
    public static void reportDragResult(Channel channel, int dragResult, String reason) {
        if (channel.getChannelRole() == 1) {
            Map params = new HashMap(8);
            switch (dragResult) {
                case 2:
                    params.put(KEY_DRAG_RESULT, "fail");
                    params.put(KEY_FAIL_REASON, VALUE_FAIL_REASON_USER_CANCEL);
                    break;
                case 3:
                    params.put(KEY_DRAG_RESULT, "fail");
                    params.put(KEY_FAIL_REASON, reason);
                    break;
                default:
                    params.put(KEY_DRAG_RESULT, reason);
                    break;
            }
            ReportUtils.trackWithTip(CATEGORY_DRAG, EVENT_ID_DRAG, params);
        }
    }
}
