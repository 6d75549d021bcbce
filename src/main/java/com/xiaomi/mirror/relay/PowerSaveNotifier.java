/*
 * Shows the notifications a peer's battery messages trigger on this device, and turns the
 * notification button into a request back to the peer. handleLowBatteryStatus and
 * handleSwitchResponse show or cancel the notification, and they register the broadcast receiver
 * when the button must work. buildNotification renders the message into RemoteViews. The button
 * always broadcasts the ENABLE action. When the receiver is registered, it sends a
 * SwitchPowerSaveModeMessage to the PC and local-network terminals, then tears down the
 * notification and the receiver. The registered and notificationShown flags keep registering and
 * cancelling idempotent.
 */
package com.xiaomi.mirror.relay;

import app.report.MiReportUtils;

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
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.LowBatteryStatusMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SwitchPowerSaveModeMessage;
import com.xiaomi.mirror.message.SwitchPowerSaveModeResponseMessage;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import app.common.ReportUtils;
import app.common.SdkCompatUtils;
import app.mirror.util.NotificationUtils;

public class PowerSaveNotifier {

  public boolean registered;
  public boolean notificationShown;

  /**
   * Tapping the notification button broadcasts the ENABLE action, and dismissing the notification
   * the delete action. Both are in the filter registered by registerReceiver.
   */
  public BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        // Sends a request for the peer to enable power-save mode. This is the message type
        // LowBatteryManager.handleSwitchPowerSaveMode consumes.
        if ("com.xiaomi.mirror.action.ENABLE_REMOTE_POWER_SAVE_MODE".equals(intent.getAction())) {
          // opt from notification
          SwitchPowerSaveModeMessage message = new SwitchPowerSaveModeMessage();
          message.enablePowerSaveMode = true;
          ConnectionManagerImpl.getInstance().forEachTerminal(
                ConnectionManagerImpl.IS_ADV_PC_TERMINAL.or(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL),
                terminal -> MessageManagerImpl.get().send(message, terminal, null));
          NotificationUtils.cancelLowBatteryNotification();
          notificationShown = false;
          // Unregistering the receiver from inside its own onReceive is allowed, so later taps do
          // nothing until it is registered again.
          unregisterReceiver();

          Map<String, String> param = new HashMap<>();
          param.put("popup_type", "开启省电模式");
          ReportUtils.trackWithTip("click", "758.11.4.1.21295", param);

        } else if ("com.xiaomi.mirror.action.DELTE_RELAY_LOW_BATTERY_NOTIFICATION".equals(intent.getAction())) {
          unregisterReceiver();
        }
      }
    }
  };

  public abstract static class InstanceHolder {
    public static PowerSaveNotifier instance = new PowerSaveNotifier();

    public static PowerSaveNotifier getInstance() {
      return instance;
    }
  }

  public static PowerSaveNotifier getInstance() {
    return InstanceHolder.getInstance();
  }

  public PowerSaveNotifier() {

  }

  public void onStart() {

  }

  /**
   * Returns null for any message type other than the two handled here.
   */
  public static RemoteViews buildNotification(RemoteDevice device, Message msg) {
    if (msg instanceof LowBatteryStatusMessage) {
      LowBatteryStatusMessage s = (LowBatteryStatusMessage) msg;
      Context ctx = Mirror.getApp();
      String model = device.getModel();
      String title = ctx.getString(R.string.relay_power_save_low_battery_status_notification);
      // Turns the integer threshold into a locale-formatted percentage. For example, 20 becomes
      // 0.2, which renders as "20%" in many locales.
      String threshold = NumberFormat.getPercentInstance().format(s.lowBatteryThreshold / 100d);
      String content;
      // An empty model picks the string variant that has no device-name placeholder.
      if (TextUtils.isEmpty(model)) {
        content = ctx.getString(R.string.relay_power_save_low_battery_status_content_no_device_name, threshold);
      } else {
        content = ctx.getString(R.string.relay_power_save_low_battery_status_content, model, threshold);
      }

      String opt = ctx.getString(R.string.relay_power_save_low_battery_status_opt);

      Map<String, String> param = new HashMap<>();
      param.put("popup_type", "开启省电模式");
      MiReportUtils.reportPeerEvent(device.getId(), "expose", "758.11.4.1.21292", param);

      Map<String, String> exposeParams = new HashMap<>(param);
      exposeParams.put("action", "expose");
      MiReportUtils.reportPeerEvent(device.getId(), "smarthub_dau", "758.11.4.1.21293", exposeParams);

      return buildNotificationViews(title, content, opt);

    } else if (msg instanceof SwitchPowerSaveModeResponseMessage) {
      SwitchPowerSaveModeResponseMessage s = (SwitchPowerSaveModeResponseMessage) msg;
      Context ctx = Mirror.getApp();
      int title = 0;
      int content = 0;
      int opt = 0;
      // On success, opt stays 0, which becomes null below, so buildNotificationViews hides the
      // button. Only the failure notification offers a retry.
      if (s.result) {
        title = R.string.relay_power_save_enable_success_title;
        content = R.string.relay_power_save_enable_success;
      } else {
        title = R.string.relay_power_save_enable_failed_title;
        content = R.string.relay_power_save_enable_failed;
        opt = R.string.relay_power_save_enable_failed_supertip;
      }
      String title_s = ctx.getString(title);
      String content_s = ctx.getString(content);
      String opt_s = opt != 0 ? ctx.getString(opt) : null;

      Map<String, String> param = new HashMap<>();
      param.put("popup_type", s.result ? "开启成功" : "开启失败");
      MiReportUtils.reportPeerEvent(device.getId(), "expose", "758.11.5.1.21294", param);

      return buildNotificationViews(title_s, content_s, opt_s);
    }

    return null;
  }

  public void handleLowBatteryStatus(RemoteDevice device, LowBatteryStatusMessage msg) {
    if (msg.showNotification) {
      KeyguardManager keyguardManager = (KeyguardManager) Mirror.getApp().getSystemService(Context.KEYGUARD_SERVICE);
      boolean unlocked = !keyguardManager.isKeyguardLocked();
      // When the device is locked, nothing is shown, but notificationShown is still set below.
      if (unlocked) {
        registerReceiver();
        NotificationUtils.showLowBatteryNotification(device, msg);
      }
      notificationShown = true;
    } else {
      // A clear message cancels the notification and drops the receiver, so a stale button cannot
      // send a request.
      NotificationUtils.cancelLowBatteryNotification();
      notificationShown = false;
      unregisterReceiver();
    }
  }

  public final void registerReceiver() {
    // The flag prevents a double registration.
    if (!registered) {
      IntentFilter filter = new IntentFilter("com.xiaomi.mirror.action.ENABLE_REMOTE_POWER_SAVE_MODE");
      filter.addAction("com.xiaomi.mirror.action.DELTE_RELAY_LOW_BATTERY_NOTIFICATION");
      SdkCompatUtils.registerReceiverCompat(Mirror.getApp(), powerSaveReceiver,
          filter,
          null, null,
          Context.RECEIVER_NOT_EXPORTED);
      registered = true;
    }
  }

  public void dismissNotification() {
    if (notificationShown){
      NotificationUtils.cancelLowBatteryNotification();
      notificationShown = false;
    }
    unregisterReceiver();
  }

  public void handleSwitchResponse(RemoteDevice device, SwitchPowerSaveModeResponseMessage msg) {
    // Only a failure shows the retry button, so only a failure needs the receiver.
    if (!msg.result) {
      registerReceiver();
    }
    NotificationUtils.showLowBatteryNotification(device, msg);
    notificationShown = true;
  }

  public final void unregisterReceiver() {
    // The flag prevents a second unregister, which Android rejects with IllegalArgumentException.
    if (registered) {
      Mirror.getApp().unregisterReceiver(powerSaveReceiver);
      registered = false;
    }
  }

  public static RemoteViews buildNotificationViews(String title, String content, String opt) {
    Mirror ctx = Mirror.getApp();
    Intent intent = new Intent();
    intent.setAction("com.xiaomi.mirror.action.ENABLE_REMOTE_POWER_SAVE_MODE");
    // Request code 0 with an identical intent yields the same PendingIntent for every notification
    // built here.
    PendingIntent optPendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);

    RemoteViews layout = new RemoteViews(
        Mirror.getApp().getPackageName(), R.layout.relay_remind_notification);

    layout.setTextViewText(R.id.notification_low_battery_title, title);
    layout.setTextViewText(R.id.notification_low_battery_content, content);
    // A null or empty opt hides the button entirely instead of showing an empty, clickable view.
    if (!TextUtils.isEmpty(opt)) {
      layout.setTextViewText(R.id.notification_low_battery_opt, opt);
      layout.setOnClickPendingIntent(R.id.notification_low_battery_opt, optPendingIntent);

    } else {
      layout.setViewVisibility(R.id.notification_low_battery_opt, View.GONE);
    }
    layout.setImageViewResource(R.id.notification_icon, R.drawable.mirror_remind);

    return layout;
  }
}
