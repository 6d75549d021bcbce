/*
 * Passes a verification code carried by a relayed notification to a system app through a broadcast
 * limited to that app's package, and records exposure events. Nothing happens unless the relay
 * style is 2 and that package is installed as a system app.
 */
package com.xiaomi.mirror.relay;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.NotificationPostMessage;
import app.report.MiReportUtils;
import com.xiaomi.mirror.utils.SystemUtils;

public class RelayNotificationHelper {

    public static final String ACTION_MIRROR_VERIFY_CODE = "miui.intent.action.MIRROR_VERIFY_CODE";
    public static final String EXTRA_VERIFY_CODE = "verify_code";
    public static final String VERIFY_CODE_PACKAGE_NAME = "com.miui.contentcatcher";

    public static RelayNotificationHelper getInstance() {
        return RelayNotificationHelper.Holder.sInstance;
    }

    private RelayNotificationHelper() {
    }

    public static final class Holder {
        public static final RelayNotificationHelper sInstance = new RelayNotificationHelper();
    }

    private void sendVerifyCodeBroadcast(Context context, String verifyCode) {
        Intent sendIntent = new Intent(ACTION_MIRROR_VERIFY_CODE);
        // Setting the package means only the content-catcher package receives the broadcast.
        sendIntent.setPackage(VERIFY_CODE_PACKAGE_NAME);
        sendIntent.putExtra(EXTRA_VERIFY_CODE, verifyCode);
        context.sendBroadcast(sendIntent);
    }

    public void scheduleNotificationMsg(Terminal terminal, NotificationPostMessage notificationPostMessage) {
        // relay style 2 carries a verification code
        if (notificationPostMessage.relayStyle == 2
                && SystemUtils.isSystemApp(Mirror.getInstance(), VERIFY_CODE_PACKAGE_NAME)) {
            // The relayed message text itself is sent as the code.
            sendVerifyCodeBroadcast(Mirror.getInstance(), notificationPostMessage.relayMessage);
            MiReportUtils.reportPeerTip(terminal, "expose", "758.11.7.1.21299");
            // The second event is the daily-active report with action set to expose, like the one
            // the low-battery client records.
            final String PARAMS_SCENARIO_KEY = "action";
            final String PARAMS_SCENARIO_VALUE = "expose";
            MiReportUtils.reportPeerEventWithExtra(terminal, "smarthub_dau", "758.11.7.1.21300", PARAMS_SCENARIO_KEY, PARAMS_SCENARIO_VALUE);
        }
    }

}
