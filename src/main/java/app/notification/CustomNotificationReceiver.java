/*
 * Handles two kinds of broadcasts for mirrored custom notifications. A click broadcast, built by
 * buildPendingIntent with the notification id and data as extras, replays the wrapped intent as an
 * activity, broadcast or foreground service. It then dismisses the notification, collapses the
 * status bar and reports the click. A state broadcast instead shows a system-alert dialog for
 * leaving share mode. The dialog names the device either from an asynchronous device lookup, whose
 * callbacks post tasks to the main thread, or from the connected PC terminal.
 */
package app.notification;

import app.common.ReportUtils;
import app.mirror.util.AddressUtils;
import app.mirror.util.NotificationUtils;
import app.share.SharePcController;
import app.sharing.ShareLyraMessageProcessor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ShareExitMessage;
import com.xiaomi.mirror.notification.CustomNotificationData;

import connect.service.PendingResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import miuix.appcompat.app.AlertDialog;

public class CustomNotificationReceiver extends BroadcastReceiver {
    /**
     * Holds the last exit dialog so that onReceive can skip a new state broadcast while that
     * dialog is still showing.
     */
    public AlertDialog dialog;

    /**
     * Builds the dialog on the application context and shows it as a system alert window. OK only
     * dismisses it. The exit button ends sharing through a PC exit message when pcTerminal is
     * given, and otherwise through the Lyra share processor; both device-lookup tasks take that
     * second path because they pass null.
     */
    public final void showExitDialog(Context context, String name, Terminal pcTerminal) {
        dialog = new AlertDialog.Builder(Mirror.getApp(), R.style.Theme_AlertDialog)
                .setTitle(R.string.share_pc_exit_dialog_title)
                .setMessage(context.getString(R.string.share_pc_exit_dialog_message, name))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(R.string.share_pc_exit_dialog_exit, (dialog, which) -> {
                    if (pcTerminal != null) {
                        // Tells the PC to leave share mode, then records locally that sharing is
                        // off and that the user exited manually.
                        ShareExitMessage message = MessageFactory.obtain(ShareExitMessage.class);
                        MessageManagerImpl.get().send(message, pcTerminal, null);
                        SharePcController.getInstance().setShareModeAndManualExit(false, true);
                    } else {
                        ShareLyraMessageProcessor.getInstance().exitShare(true, true);
                    }
                    dialog.dismiss();
                }).create();
        // The window type is set before show(), because a dialog built on the application context
        // has no activity window to attach to.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Every intent whose action is not the state action is handled as a notification click
        // from buildPendingIntent, which put these two extras.
        if (intent == null || !"miui.intent.action.MIRROR_CUSTOM_STATE".equals(intent.getAction())) {
            int notificationId = intent.getIntExtra("notification_id", 0);
            CustomNotificationData customNotificationData = intent.getParcelableExtra("notification_data");
            int intentType = customNotificationData.getType();
            Intent realIntent = customNotificationData.getRealIntent();

            MirrorLogger.debug3("NotificationBroadcastReceiver", " notificationId:" + notificationId + ",intentType:" + intentType + ",realIntent:" + realIntent);
            // Stays UNKNOWN when there is no real intent, when the type is not 0, 1 or 2, or when
            // launching throws, because each label is assigned only after its launch call returns.
            String popupType = "UNKNOWN";
            if (realIntent != null) {
                try {
                    if (intentType == 0) {
                        context.startActivity(realIntent);
                        popupType = "打开";
                        // For an opened activity the label is extended with the target: a browser
                        // URL adds the browser label, any other data URI adds its scheme, and no
                        // data adds nothing.
                        String callUri = realIntent.getDataString();
                        if (callUri != null && AddressUtils.isBrowserUrl(callUri)) {
                            popupType += "浏览器";
                        } else if (callUri != null) {
                            popupType += realIntent.getScheme();
                        }
                    } else if (intentType == 1) {
                        context.sendBroadcast(realIntent);
                        popupType = "发送广播";
                    } else if (intentType == 2) {
                        context.startForegroundService(realIntent);
                        popupType = "打开服务";
                    }
                } catch (Exception e){
                    MirrorLogger.error3("NotificationBroadcastReceiver", "notification start error:" + e.getMessage());
                }
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Cancels the fixed id 13 rather than the notificationId extra, then collapses the
                // status bar; both steps run only when the service is available.
                notificationManager.cancel(13);
                NotificationUtils.collapseStatusBar(context);
            }

            // Reports two events: the click with the popup type and peer device fields, then a
            // second event carrying the same fields plus action=click.
            Map<String, String> params = new HashMap<>();
            params.put("popup_type", popupType);
            params.put("peer_device_type", customNotificationData.getPeerDeviceType());
            params.put("peer_device_model", customNotificationData.getPeerDeviceModel());
            params.put("peer_device_id", customNotificationData.getPeerDeviceId());
            ReportUtils.trackWithTip("click", "758.11.2.1.21246", params);

            Map<String, String> clickParams = new HashMap<>();
            clickParams.putAll(params);
            clickParams.put("action", "click");
            ReportUtils.trackWithTip("smarthub_dau", "758.11.2.1.21291", clickParams);
        } else {
            // An open dialog suppresses the broadcast, so repeated state broadcasts do not open a
            // second dialog while the first is up.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            if(intent.getStringExtra("device_id") != null) {
                String id = intent.getStringExtra("device_id");
                // With a device id, the name is looked up asynchronously. The callbacks post to
                // the main handler and show the dialog with the found name, or with the unknown
                // label on failure.
                connect.service.PendingResult deviceInfoPendingResult = DeviceManager.getInstance(Mirror.getApp().getApplicationContext()).queryDeviceInfo(id);
                deviceInfoPendingResult.setSuccessListener(new DeviceFoundCallback(this, context));
                deviceInfoPendingResult.setFailureListener(new DeviceErrorCallback(this, context));
            } else {
                // Without a device id, the connected PC terminal supplies both the name and the
                // exit path; with no PC connected, only an error is logged.
                Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                if (pcTerminal != null) {
                    showExitDialog(context, pcTerminal.getName(), pcTerminal);
                } else {
                    MirrorLogger.error3("NotificationBroadcastReceiver", "get no connect error!");
                }
            }
        }
    }

    /**
     * 获取日期+时分秒的id  MMddHHmmss
     */
    public static int nextRequestCode() {
        // Formats the current time as MMddHHmmss and parses it, so the code changes every second.
        // The largest possible string, 1231235959, is below 2147483647. A month before October
        // loses its leading zero and gives a nine-digit value. Any failure returns 0.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
            return Integer.parseInt(sdf.format(new Date(System.currentTimeMillis())));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 构建 PendingIntent
     */
    public static PendingIntent buildPendingIntent(Context context, int notificationId, CustomNotificationData customNotificationData) {
        // The action, the package and the two extras must match what onReceive reads. Setting the
        // package keeps the broadcast inside this app.
        Intent mirrorNotificationIntent = new Intent();
        mirrorNotificationIntent.setAction("miui.intent.action.MIRROR_CUSTOM_NOTIFICATION");
        mirrorNotificationIntent.setPackage(context.getPackageName());
        mirrorNotificationIntent.putExtra("notification_id", notificationId);
        mirrorNotificationIntent.putExtra("notification_data", customNotificationData);

        // notificationId is the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id, and
        // FLAG_IMMUTABLE stops senders from filling in the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, notificationId,
                mirrorNotificationIntent, flags);

    }
}
