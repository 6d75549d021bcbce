/*
 * Shows and removes, on this device, a custom notification that a connected terminal's battery is
 * low, and turns a tap on its action button into a request, sent back to that terminal, to switch
 * on power-save mode. handleRelayLowBatteryStatusNotification and
 * showEnablePowerSaveModeResultNotification post or cancel through NotificationUtils.
 * getLowbatteryStatusNotification turns a LowBatteryStatusMessage or
 * SwitchPowerSaveModeResponseMessage into the RemoteViews layout and records report events. A
 * broadcast receiver is registered when a notification with an action button is posted, and
 * unregistered when it is tapped, deleted, cancelled or stopListener runs. The
 * mIsNotificationShowing and mReceiverRegistered flags on the single shared instance keep those
 * steps paired.
 */
package com.xiaomi.mirror.relay;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.LowBatteryStatusMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SwitchPowerSaveModeMessage;
import com.xiaomi.mirror.message.SwitchPowerSaveModeResponseMessage;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.utils.NotificationUtils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class RelayLowBatteryStatusClient {

    public static final String TAG = "RelayLowBatteryStatusHelper";

    public static final String ACTION_ENABLE_REMOTE_POWER_SAVE_MODE =
            "com.xiaomi.mirror.action.ENABLE_REMOTE_POWER_SAVE_MODE";

    public static final String ACTION_DELETE_RELAY_LOW_BATTERY_NOTIFICATION =
            "com.xiaomi.mirror.action.DELTE_RELAY_LOW_BATTERY_NOTIFICATION";

    /**
     * Set whenever a low-battery or result notification is posted and cleared whenever this class
     * cancels it; stopListener reads it to decide whether a cancel is needed.
     */
    public boolean mIsNotificationShowing;

    /**
     * Guards register and unRegister so the receiver is added at most once, and unregisterReceiver
     * is not called on a receiver that isn't registered, which Android answers with an
     * IllegalArgumentException.
     */
    public boolean mReceiverRegistered;

    /**
     * The action button's PendingIntent broadcasts ACTION_ENABLE_REMOTE_POWER_SAVE_MODE, which
     * mPowerSaveActionReceiver handles only while it is registered. A null or empty action hides
     * the button; the success response passes null, so its view has no button.
     */
    public static RemoteViews buildLowBatteryStatusNotificationView(String title, String subtitle, String action) {
        Context context = Mirror.getInstance();
        Intent enablePowerSaveModeAction = new Intent();
        enablePowerSaveModeAction.setAction(ACTION_ENABLE_REMOTE_POWER_SAVE_MODE);
        // Request code 0 and the same action make every call match one PendingIntent, and
        // FLAG_IMMUTABLE keeps the sender from filling in the intent.
        PendingIntent pendingEnablePowerSaveModePendingIntent = PendingIntent.getBroadcast(context, 0,
                enablePowerSaveModeAction, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews relayLowStatusNotificationView =
                new RemoteViews(Mirror.getInstance().getPackageName(), R.layout.notification_custom_view_low_battery);
        relayLowStatusNotificationView.setTextViewText(R.id.notification_title, title);
        relayLowStatusNotificationView.setTextViewText(R.id.notification_subtitle, subtitle);

        if (!TextUtils.isEmpty(action)) {
            relayLowStatusNotificationView.setTextViewText(R.id.notification_action, action);
            relayLowStatusNotificationView.setOnClickPendingIntent(R.id.notification_action,
                    pendingEnablePowerSaveModePendingIntent);
        } else {
            relayLowStatusNotificationView.setViewVisibility(R.id.notification_action, View.GONE);
        }

        relayLowStatusNotificationView.setImageViewResource(R.id.notification_icon, R.drawable.ic_notification_low_battery);
        return relayLowStatusNotificationView;
    }

    private RelayLowBatteryStatusClient() {
    }

    /**
     * The single instance is built by class initialization the first time getInstance touches this
     * holder.
     */
    public static class InstanceHolder {
        public static RelayLowBatteryStatusClient sInstance = new RelayLowBatteryStatusClient();
    }

    public static RelayLowBatteryStatusClient getInstance() {
        return InstanceHolder.sInstance;
    }

    public void startListener() {

    }

    /**
     * The cancel runs only if a notification was flagged as showing; unRegister is a no-op when
     * nothing is registered.
     */
    public void stopListener() {
        if (mIsNotificationShowing) {
            NotificationUtils.cancelLowbatteryStatusNotification();
            mIsNotificationShowing = false;
        }
        unRegister();
    }

    public void handleRelayLowBatteryStatusNotification(Terminal terminal,
                                                        LowBatteryStatusMessage msg) {
        // A message with showNotification false cancels the notification and unregisters, whatever
        // the flags say.
        if (msg.showNotification) {
            KeyguardManager keyguardManager = (KeyguardManager) Mirror.getInstance()
                    .getSystemService(Context.KEYGUARD_SERVICE);
            // While the keyguard is locked the message is dropped: nothing is posted, the receiver
            // is not registered and no later retry happens here.
            if (!keyguardManager.isKeyguardLocked()) {
                // Registered before posting, so a tap on the action button cannot reach the app
                // before the receiver is in place.
                register();
                NotificationUtils.sendLowbatteryStatusNotification(terminal, msg);
                mIsNotificationShowing = true;
            }
        } else {
            NotificationUtils.cancelLowbatteryStatusNotification();
            mIsNotificationShowing = false;
            unRegister();
        }
    }

    /**
     * Returns null for any message that is neither a low-battery status nor a power-save response,
     * so the caller gets no view for it.
     */
    public static RemoteViews getLowbatteryStatusNotification(Terminal terminal,
                                                              Message msg) {
        if (msg instanceof LowBatteryStatusMessage) {
            LowBatteryStatusMessage lowBatteryStatusMessage = (LowBatteryStatusMessage) msg;
            Context context = Mirror.getInstance();
            String deviceAlias = terminal.getDisplayName();
            String title = context.getString(R.string.low_battery_notification_title);
            // The threshold is a whole percent, while the percent format multiplies by 100. For
            // example, 20 becomes 0.2 and is shown as "20%" in the current locale.
            String thresholdStr = NumberFormat.getPercentInstance()
                    .format(lowBatteryStatusMessage.lowBatteryThreshold / 100d);
            String content;
            // A terminal with no display name gets the default text, which is filled with the
            // threshold only.
            if (TextUtils.isEmpty(deviceAlias)) {
                content = context.getString(R.string.low_battery_notification_content_default,
                        thresholdStr);
            } else {
                content = context.getString(R.string.low_battery_notification_content,
                        deviceAlias,
                        thresholdStr);
            }
            String action = context.getString(R.string.low_battery_notification_action);
            // One exposure event is recorded for the popup type, then a second daily-active event
            // with the same parameters plus action set to expose.
            Map<String, Object> params = new HashMap<>();
            params.put("popup_type", "开启省电模式");
            MiReportUtils.recordMapParamsEvent(terminal,
                    "expose",
                    "758.11.4.1.21292", params);

            final String PARAMS_SCENARIO_KEY = "action";
            final String PARAMS_SCENARIO_VALUE = "expose";
            Map<String, Object> dauParams = new HashMap<>();
            dauParams.putAll(params);
            dauParams.put(PARAMS_SCENARIO_KEY, PARAMS_SCENARIO_VALUE);
            MiReportUtils.recordMapParamsEvent(terminal, "smarthub_dau", "758.11.4.1.21293", dauParams);
            return buildLowBatteryStatusNotificationView(title, content, action);
        } else if (msg instanceof SwitchPowerSaveModeResponseMessage) {
            SwitchPowerSaveModeResponseMessage switchPowerSaveModeResponseMessage = (SwitchPowerSaveModeResponseMessage) msg;
            Context context = Mirror.getInstance();
            String title;
            String content;
            // Stays null on success, so only the failure view gets an action button. That button
            // fires the same enable broadcast again, as a retry.
            String action = null;
            if (switchPowerSaveModeResponseMessage.result) {
                title = context.getString(R.string.enable_power_save_mode_notification_success_title);
                content = context.getString(R.string.enable_power_save_mode_notification_success_content);
            } else {
                title = context.getString(R.string.enable_power_save_mode_notification_fail_title);
                content = context.getString(R.string.enable_power_save_mode_notification_fail_content);
                action = context.getString(R.string.enable_power_save_mode_notification_fail_action);
            }

            Map<String, Object> params = new HashMap<>();
            // The popup type recorded depends on the result flag, so success and failure exposures
            // are reported apart.
            params.put("popup_type", switchPowerSaveModeResponseMessage.result ? "开启成功" : "开启失败");
            MiReportUtils.recordMapParamsEvent(terminal,
                    "expose",
                    "758.11.5.1.21294", params);
            return buildLowBatteryStatusNotificationView(title, content, action);
        } else {
            return null;
        }
    }

    /**
     * Listens for both the enable action from the button and the delete action in one receiver.
     */
    private void register() {
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_ENABLE_REMOTE_POWER_SAVE_MODE);
            filter.addAction(ACTION_DELETE_RELAY_LOW_BATTERY_NOTIFICATION);
            Mirror.getInstance().registerReceiver(mPowerSaveActionReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    private void unRegister() {
        if (mReceiverRegistered) {
            Mirror.getInstance().unregisterReceiver(mPowerSaveActionReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * On the enable action it sends a SwitchPowerSaveModeMessage with enablePowerSaveMode true to
     * the Android terminal, removes the notification, unregisters itself and records a click. On
     * the delete action it only unregisters. Intents with other actions, or a null intent, are
     * ignored.
     */
    public BroadcastReceiver mPowerSaveActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (ACTION_ENABLE_REMOTE_POWER_SAVE_MODE.equals(intent.getAction())) {
                    SwitchPowerSaveModeMessage msg = new SwitchPowerSaveModeMessage();
                    msg.enablePowerSaveMode = true;
                    MessageManagerImpl.get().send(msg,
                            ConnectionManagerImpl.get().safeGetAndroidTerminal(),
                            null);
                    // The tapped notification is removed at once, and the receiver is dropped so a
                    // second tap cannot send the request twice.
                    NotificationUtils.cancelLowbatteryStatusNotification();
                    mIsNotificationShowing = false;
                    unRegister();
                    Map<String, Object> params = new HashMap<>();
                    params.put("popup_type", "开启省电模式");
                    MiReportUtils.recordMapParamsEvent("click",
                            "758.11.4.1.21295",
                            params);
                } else if (ACTION_DELETE_RELAY_LOW_BATTERY_NOTIFICATION.equals(intent.getAction())) {
                    unRegister();
                }
            }
        }
    };

    /**
     * Only a failed result registers the receiver, because only the failure view has a retry
     * button. A success view has no button, so it needs no receiver.
     */
    public void showEnablePowerSaveModeResultNotification(Terminal terminal,
                                                          SwitchPowerSaveModeResponseMessage msg) {
        if (!msg.result) {
            register();
        }

        NotificationUtils.sendLowbatteryStatusNotification(terminal, msg);
        mIsNotificationShowing = true;
    }
}
