/*
 * Routes taps on the app's custom notifications and the share-state prompt. A notification's
 * PendingIntent carries a notification id and a CustomNotificationData, and onReceive unpacks it
 * to start the stored activity, broadcast or foreground service, then records click events. A
 * separate state action instead shows a system-alert dialog that can end sharing with the
 * connected PC terminal.
 */
package com.xiaomi.mirror.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ShareExitMessage;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.sharepc.SharePCController;
import com.xiaomi.mirror.utils.HttpUtils;
import com.xiaomi.mirror.utils.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import miuix.appcompat.app.AlertDialog;

public class NotificationActionRoute extends BroadcastReceiver {
    public static final String TAG = "NotificationBroadcastReceiver";

    public static final String INTENT_TYPE = "intent_type";
    public static final String REAL_INTENT = "real_intent";
    public static final String NOTIFICATION_DATA = "notification_data";
    public static final String NOTIFICATION_ID = "notification_id";
    /**
     * Kept on the receiver instance, so the duplicate guard only sees a dialog created by this
     * same instance.
     */
    public AlertDialog mDialog;

    public static final int TYPE_ACTIVITY = 0;

    public static final int TYPE_BROADCAST = 1;

    public static final int TYPE_SERVICE = 2;

    public NotificationActionRoute() {

    }

    /**
     * The request code is notificationId, so each id gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT swaps in the new extras when one with that id already exists.
     */
    public static PendingIntent getPendingBroadCastIntent(Context context, int notificationId, CustomNotificationData data) {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.MIRROR_CUSTOM_NOTIFICATION");
        // Restricting delivery to this app's package means the custom notification action reaches
        // only this app's receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra(NOTIFICATION_DATA, data);
        return PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the state action, including the custom notification action, falls
        // to the else branch.
        if (intent != null && "miui.intent.action.MIRROR_CUSTOM_STATE".equals(intent.getAction())) {
            // While a state dialog from this instance is showing, repeated taps do nothing.
            if (mDialog != null && mDialog.isShowing()) {
                return;
            }
            TerminalImpl terminal = ConnectionManagerImpl.get().safeGetPCTerminal();
            if (terminal == null) {
                Logs.e(TAG, "get pc terminal error!");
                return;
            }
            String terminalName = terminal.getDisplayName();
            mDialog = new AlertDialog.Builder(Mirror.getInstance(), R.style.AppTheme_Dialog_Miui)
                    .setTitle(R.string.notification_state_title)
                    .setMessage(context.getString(R.string.notification_state_content, terminalName))
                    .setPositiveButton(android.R.string.ok, (di, i) -> {
                        di.dismiss();
                    })
                    .setNegativeButton(R.string.notification_state_cancel, (di, i) -> {
                        // The exit message is sent to the terminal captured when the dialog was
                        // built, before share mode is switched off locally.
                        ShareExitMessage message = MessageFactory.obtain(ShareExitMessage.class);
                        MessageManagerImpl.get().send(message, terminal, null);
                        di.dismiss();
                        SharePCController.getInstance().setShareMode(false, true);
                    }).create();
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mDialog.show();
        } else {
            int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
            CustomNotificationData customNotificationData = intent.getParcelableExtra(NOTIFICATION_DATA);
            int intentType = customNotificationData.getIntentType();
            Intent realIntent = customNotificationData.getIntent();
            // opCode stays "UNKNOWN" for an unrecognised intent type, or when startActivity
            // throws, because the label is only assigned after a successful start.
            String opCode = "UNKNOWN";
            String schemeType = "";
            Logs.d(TAG, " notificationId:" + notificationId + ",intentType:" + intentType + ",realIntent:" + realIntent);
            try {
                if (intentType == TYPE_ACTIVITY) {
                    context.startActivity(realIntent);
                    schemeType = "打开";
                    opCode = schemeType;
                    // A URL in the intent data appends the browser suffix; otherwise a non-null
                    // scheme such as "tel" is appended, so the label becomes the open label
                    // followed by "tel".
                    if (realIntent.getData() != null && HttpUtils.isURL(realIntent.getData().toString())) {
                        schemeType += "浏览器";
                    } else if (realIntent.getScheme() != null) {
                        schemeType += realIntent.getScheme();
                    }
                    opCode = schemeType;
                } else if (intentType == TYPE_BROADCAST) {
                    context.sendBroadcast(realIntent);
                    opCode = "发送广播";
                } else if (intentType == TYPE_SERVICE) {
                    context.startForegroundService(realIntent);
                    opCode = "打开服务";
                }
            } catch (Exception e) {
                Logs.e(TAG, "notification start error:" + e.getMessage());
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Cancels the fixed notification id 13 rather than the id read from the intent,
                // then collapses the status bar.
                notificationManager.cancel(13);
                NotificationUtils.collapseStatusBar(context);
            }
            Map<String, Object> params = new HashMap<>();
            params.put("popup_type", opCode);
            params.put("peer_device_type", customNotificationData.getPlatform());
            params.put("peer_device_model", customNotificationData.getManufacturer());
            params.put("peer_device_id", customNotificationData.getDeviceId());
            MiReportUtils.recordMapParamsEvent("click", "758.11.2.1.21246", params);

            // The second event copies every field of the first and adds action=click.
            Map<String, Object> newParams = new HashMap<>();
            newParams.putAll(params);
            newParams.put("action", "click");
            MiReportUtils.recordMapParamsEvent("smarthub_dau", "758.11.2.1.21291", newParams);
        }
    }

    /**
     * Builds a 10-digit id from the current month, day and time, for example 5 March 14:07:09
     * gives "0305140709", parsed as 305140709. The largest value, 1231235959, still fits in an
     * int. Two calls within the same second return the same id, and a parse failure returns 0.
     */
    public static int generalNotificationId() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
            String notificationIdStr = format.format(new Date(System.currentTimeMillis()));

            return Integer.parseInt(notificationIdStr);
        } catch (Exception e) {
            return 0;
        }
    }
}
