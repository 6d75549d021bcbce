/*
 * Builds, posts and cancels this app's status-bar notifications, and creates the channels they
 * use. createChannelAll must run before any send method, since each builder names one of the
 * channel ids declared below. Every fixed notification kind has its own id, so posting again
 * replaces the earlier one and the matching cancel method removes it by that id. The soft AP and
 * low-battery senders call checkNotificationActive first and skip posting while one is already
 * shown. The other senders always post. Each notification carries extra boolean and icon keys in
 * its Bundle for the system notification UI to read.
 */
package com.xiaomi.mirror.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.activity.DisconnectActivity;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.notification.CallNotificationReceiver;
import com.xiaomi.mirror.notification.CustomNotificationData;
import com.xiaomi.mirror.notification.NotificationActionRoute;
import com.xiaomi.mirror.notification.NotificationHelper;
import com.xiaomi.mirror.relay.RelayLowBatteryStatusClient;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.settings.SettingsHomeActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import miuix.os.Build;

/**
 * Stateless holder of static helpers, plus package filter tables filled once in the static
 * initializer.
 */
public class NotificationUtils {
    public static final String TAG = "NotificationUtils";
    public static final String CHANNEL_FOREGROUND = "foreground";
    public static final String CHANNEL_CONNECTED = "connected";
    public static final String CHANNEL_DOWNLOAD = "download_";
    public static final String CHANNEL_DOWNLOAD_OLD = "download";
    public static final String CHANNEL_SOFTAP = "softap";
    public static final String CHANNEL_TEXT_EXTRACT = "text_extract";
    public static final String CHANNEL_LOW_BATTERY_STATUS = "lowBatteryStatus";
    public static final String CHANNEL_CALL_WARNING = "call_warning";
    public static final String STATUS_BAR_TAG = "mirror_status_bar_tag";
    public static final String ACTION_CUSTOM_NOTIFICATION = "miui.intent.action.MIRROR_CUSTOM_NOTIFICATION";
    public static final String ACTION_CUSTOM_STATE = "miui.intent.action.MIRROR_CUSTOM_STATE";
    public static final String ACTION_DISCONNECT = "miui.intent.action.MIRROR_DISCONNECT";

    public static final String ACTION_CONNECT_SOFT_AP = "miui.intent.action.SOFTAP_CONNECT";
    public static final String ACTION_DELETE_SOFT_AP = "miui.intent.action.SOFTAP_DELETE";

    /**
     * Fixed notification ids run from 10 to 15, one per notification kind, so a cancel call only
     * removes its own kind.
     */
    public static final int FOREGROUND_ID = 10;
    public static final int CONNECTED_ID = 11;

    /**
     * Resolves to 12, and TEXT_EXTRACT_ID to 13, which keeps them between CONNECTED_ID and
     * LOW_BATTERY_ID.
     */
    public static final int SOFTAP_ID = FOREGROUND_ID + 2;
    public static final int TEXT_EXTRACT_ID = FOREGROUND_ID + 3;
    public static final int LOW_BATTERY_ID = 14;
    public static final int CALL_ID = 15;

    /**
     * Starts at 100, above every fixed id, so ids from newId cannot clash with them until the
     * counter wraps past the int range.
     */
    public static final AtomicInteger ID_COUNTER = new AtomicInteger(100);

    /**
     * Package-name lists filled once at class load; some system entries carry a ":suffix" after
     * the package name.
     */
    public static final ArrayList<String> sFilterApp = new ArrayList<>();

    public static final ArrayList<String> sFilterSystem = new ArrayList<>();

    /**
     * Maps a package to channel ids; some values hold several ids separated by commas, for example
     * two for the screenshot entry.
     */
    public static final HashMap<String, String> sFilterChannel = new HashMap<>();

    public static final ArrayList<String> sWhiteApp = new ArrayList<>();


    static {
        sFilterApp.add("com.miui.systemAdSolution");
        sFilterApp.add("com.miui.notification");
        sFilterApp.add("com.xiaomi.mirror");
        sFilterApp.add("com.xiaomi.NetworkBoost");
        sFilterApp.add("com.miui.cloudbackup");
        sFilterApp.add("com.miui.tsmclient");
        sFilterApp.add("com.miui.contentextension");


        sFilterSystem.add("com.xiaomi.mis");
        sFilterSystem.add("com.miui.voicetrigger");
        sFilterSystem.add("com.xiaomi.uatalive:mimonitor_bootload");
        sFilterSystem.add("com.jtom.userprobation");
        sFilterSystem.add("com.xiaomi.joyose");
        sFilterSystem.add("com.miui.home");
        sFilterSystem.add("com.mi.android.globallauncher");
        sFilterSystem.add("com.android.providers.contacts");
        sFilterSystem.add("com.android.updater");
        sFilterSystem.add("com.miui.gallery");
        sFilterSystem.add("com.mi.android.globalFileexplorer");
        sFilterSystem.add("com.miui.securitycenter");
        sFilterSystem.add("com.miui.cloudappbackup");
        sFilterSystem.add("com.miui.fmradio");
        sFilterSystem.add("com.android.systemui");
        sFilterSystem.add("com.miui.contentextension");
        sFilterSystem.add("com.android.mms");
        sFilterSystem.add("com.miui.smsextra");
        sFilterSystem.add("com.miui.securitycore");
        sFilterSystem.add("com.miui.notification");
        sFilterSystem.add("com.mi.health");
        sFilterSystem.add("com.xiaomi.market:com.xiaomi.market_hide");
        sFilterSystem.add("com.xiaomi.mipicks");
        sFilterSystem.add("com.xiaomi.discover");
        sFilterSystem.add("com.miui.mishare.connectivity");
        sFilterSystem.add("com.qualcomm.wfd.service");
        sFilterSystem.add("com.miui.notes");
        sFilterSystem.add("com.miui.tsmclient");
        sFilterSystem.add("com.mi.android.globalminusscreen");
        sFilterSystem.add("com.mfashiongallery.emag");
        sFilterSystem.add("com.android.thememanager");
        sFilterSystem.add("com.android.mtp");
        sFilterSystem.add("com.miui.voiceassist:com.miui.voiceassistforeground");
        sFilterSystem.add("com.miui.misound");
        sFilterSystem.add("com.xiaomi.mirror");
        sFilterSystem.add("com.miui.personalassistant");
        sFilterSystem.add("com.xiaomi.miplay_client");
        sFilterSystem.add("com.miui.screenshot");
        sFilterSystem.add("com.xiaomi.mi_connect_service");
        sFilterSystem.add("com.miui.cleanmaster");
        sFilterSystem.add("com.miui.cleaner");
        sFilterSystem.add("com.xiaomi.simactivate.service");
        sFilterSystem.add("com.drariro.service:hide_foreground");
        sFilterSystem.add("com.xiaomi.aiasst.vision:ai_toolbox_fs");
        sFilterSystem.add("com.quicinc.voice.activation");
        sFilterSystem.add("com.oray.sunlogin.service");
        sFilterSystem.add("com.magiear.handsfree.assistant");

        sFilterChannel.put("com.miui.gallery", "com.miui.gallery.hide");
        sFilterChannel.put("com.miui.securitycenter", "securitycenter_resident_notification_hide");
        sFilterChannel.put("com.android.mtp", "device_notification_channel");
        sFilterChannel.put("com.android.mms", "Channel_Foreground_Service");
        sFilterChannel.put("com.xiaomi.mipicks", "com.xiaomi.mipicks_hide");
        sFilterChannel.put("com.xiaomi.discover", "com.xiaomi.discover_hide,com.xiaomi.discover_hide_unique");
        sFilterChannel.put("com.miui.mishare.connectivity", "MiShare");
        sFilterChannel.put("com.mfashiongallery.emag", "gallery_overlay_windows");
        sFilterChannel.put("com.miui.misound", "misound_sound,misound_assist,misound_protect");
        sFilterChannel.put("com.xiaomi.mirror", CHANNEL_FOREGROUND);
        sFilterChannel.put("com.miui.screenshot", "SCN,AITSCN");
        sFilterChannel.put("com.xiaomi.simactivate.service", "com.xiaomi.simactivate.service" +
                ".CHANNEL_ID");
        sFilterChannel.put("com.drariro.service", "hide_foreground");
        sFilterChannel.put("com.xiaomi.aicr", "aicr_service_notification");

        sWhiteApp.add("com.android.incallui");
    }

    /**
     * Collapses the notification shade through the hidden collapsePanels method, looked up by
     * reflection. It does nothing when the service is missing. Any lookup or invocation failure is
     * logged as a warning and never rethrown.
     */
    public static void collapseStatusBar(Context context) {
        Object obj = context.getSystemService("statusbar");
        if (obj == null) {
            return;
        }

        try {
            // The class and method are looked up at run time because they are not part of the
            // public SDK surface.
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(obj);
            Logs.d(TAG, "collapseStatusBar");
        } catch (Exception e) {
            Logs.w(TAG, "collapseStatusBar error " + e.getMessage());
        }
    }

    /**
     * Creates every channel this class posts to. The platform treats creating an existing channel
     * id as an update, so calling this again is allowed.
     */
    public static void createChannelAll() {
        Mirror mirror = Mirror.getInstance();
        NotificationManager notificationManager = mirror.getNotificationManager();
        NotificationChannel foreground = new NotificationChannel(CHANNEL_FOREGROUND,
                CHANNEL_FOREGROUND, NotificationManager.IMPORTANCE_MIN);
        NotificationChannel connected = new NotificationChannel(CHANNEL_CONNECTED,
                CHANNEL_CONNECTED, NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel softAp = new NotificationChannel(CHANNEL_SOFTAP,
                CHANNEL_SOFTAP, NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel textExtract = new NotificationChannel(CHANNEL_TEXT_EXTRACT,
                CHANNEL_TEXT_EXTRACT, NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel lowBattery = new NotificationChannel(CHANNEL_LOW_BATTERY_STATUS,
                CHANNEL_LOW_BATTERY_STATUS, NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel callWarning = new NotificationChannel(CHANNEL_CALL_WARNING,
                CHANNEL_CALL_WARNING, NotificationManager.IMPORTANCE_HIGH);
        // Channel names here equal their ids; only the download channel gets a localized name and
        // description.
        notificationManager.createNotificationChannels(Arrays.asList(
                foreground, connected, softAp, textExtract, lowBattery, callWarning));
        // Drops the channel that used the old id "download" before the replacement "download_" is
        // created.
        notificationManager.deleteNotificationChannel(CHANNEL_DOWNLOAD_OLD);
        NotificationChannel downloadChannel = new NotificationChannel(CHANNEL_DOWNLOAD,
                mirror.getString(R.string.notification_channel_name_download),
                NotificationManager.IMPORTANCE_HIGH);
        downloadChannel.setDescription(
                mirror.getString(R.string.notification_channel_description_download));
        // Download notifications post silently and add no launcher badge, yet stay fully visible
        // on the lock screen.
        downloadChannel.setSound(null, null);
        downloadChannel.setShowBadge(false);
        downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(downloadChannel);
    }

    /**
     * Gives an importance for relaying another app's notification, based on the importance of its
     * source channel. MIN becomes HIGH, LOW becomes DEFAULT and HIGH becomes MIN; any other value,
     * or no channel found, gives LOW. A MIN result then falls back to DEFAULT unless the package
     * may show floating notifications. For example, a HIGH source channel with floating denied
     * maps to MIN and then returns DEFAULT.
     */
    public static int getNotificationImportance(Context context, int uid,
                                                String packageName, String channelId) {
        // Fallback returned when the channel lookup gives null or its importance is not one of the
        // three mapped cases.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = NotificationHelper.getNotificationChannel(
                context.getPackageName(), uid, packageName, channelId);
        if (channel != null) {
            // The switch has no default branch, so DEFAULT and NONE channels keep the LOW set
            // above.
            switch (channel.getImportance()) {
                case NotificationManager.IMPORTANCE_MIN:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case NotificationManager.IMPORTANCE_LOW:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case NotificationManager.IMPORTANCE_HIGH:
                    importance = NotificationManager.IMPORTANCE_MIN;
                    break;
            }
        }
        // Only the value produced from a HIGH source channel reaches this floating-permission
        // check.
        if (importance == NotificationManager.IMPORTANCE_MIN) {
            boolean isAllowFloat = NotificationHelper.checkFloat(context, packageName);
            if (!isAllowFloat) {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            Logs.d(TAG, "isAllowFloat:" + isAllowFloat);
        }
        return importance;
    }

    /**
     * Scans this app's active notifications and matches by id alone, ignoring any tag, so an id
     * shared by two tags still counts as active.
     */
    public static boolean checkNotificationActive(int id) {
        StatusBarNotification[] notificationBars =
                Mirror.getInstance().getNotificationManager().getActiveNotifications();
        for (StatusBarNotification notification : notificationBars) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the custom layout with the data's icon, title, subtitle and button text. The pending
     * intent is attached to the button view only.
     */
    public static RemoteViews initSmallView(Context context, CustomNotificationData data,
                                            PendingIntent pendingIntent) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notification_custom_view);
        contentView.removeAllViews(R.id.notification_icon);
        contentView.setImageViewResource(R.id.notification_icon, data.getIconRes());
        contentView.setTextViewText(R.id.notification_action, data.getButtonText());
        contentView.setOnClickPendingIntent(R.id.notification_action, pendingIntent);
        contentView.setTextViewText(R.id.notification_title, data.getTitle());
        contentView.setTextViewText(R.id.notification_subtitle, data.getContent());
        return contentView;
    }

    /**
     * Posts the ongoing "connected" notification for the peer terminal. Tapping the body opens the
     * settings screen, and the action button opens the disconnect screen. A protocol version of 3
     * or more picks the pad or phone message and adds the app-icon extra. Lower versions always
     * use the phone message and carry no icon, for example version 2 gives
     * notify_connected_message.
     */
    public static void sendConnectedNotification(Context context, TerminalImpl to, int version) {
        Intent disconnectIntent = new Intent(context, SettingsHomeActivity.class);
        // Both pending intents use request code 0, but they target different activities, so the
        // platform keeps them as separate intents.
        PendingIntent disconnect = PendingIntent.getActivity(context, 0, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intent = new Intent(context, DisconnectActivity.class);
        // FLAG_IMMUTABLE keeps the receiving side from changing this intent's contents.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);

        Bundle extras = new Bundle();
        extras.putBoolean("miui.showAction", true);
        // TextUtils.isEmpty also covers null, so a terminal without a name shows the localized
        // default name.
        String displayName = TextUtils.isEmpty(to.getDisplayName()) ?
                Mirror.getInstance().getText(R.string.default_boss_terminal_name).toString() :
                to.getDisplayName();

        int resId;
        // Versions below 3 get neither the pad message nor the app-icon extra.
        if (version >= 3) {
            if (DeviceUtils.isPadDevice()) {
                resId = R.string.notify_connected_message_pad;
            } else {
                resId = R.string.notify_connected_message;
            }

            extras.putParcelable("miui.appIcon",
                    Icon.createWithResource(context, R.drawable.circulate_notification_icon));
        } else {
            resId = R.string.notify_connected_message;
        }

        // setOngoing(true) stops the user from swiping this away; cancelConnectedNotification is
        // the way to remove it.
        Notification notification = new Notification.Builder(context, CHANNEL_CONNECTED)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notify_connected_title, displayName))
                .setContentText(context.getString(resId))
                .setContentIntent(disconnect)
                .addAction(new Notification.Action(R.drawable.ic_eject_24dp,
                        context.getString(R.string.notify_connected_action_button),
                        pendingIntent))
                .setCategory(Notification.CATEGORY_SYSTEM)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setExtras(extras)
                .build();

        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        // Reusing CONNECTED_ID replaces a shown connected notification instead of adding a second
        // one.
        manager.notify(CONNECTED_ID, notification);
    }

    public static void cancelConnectedNotification() {
        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        manager.cancel(CONNECTED_ID);
    }

    /**
     * Offers to join the peer's soft access point, with the SSID in the title. Both the action
     * button and dismissal send broadcasts by action name. When one is already shown, nothing is
     * posted or reported.
     */
    public static void sendSoftApNotification(Context context, SoftApInfoMessage info) {
        // Posting and both report events happen only when no soft AP notification with this id is
        // active.
        if (checkNotificationActive(SOFTAP_ID)) {
            Logs.d(TAG, "softap notification already exited");
        } else {
            //Click.
            Intent clickIntent = new Intent();
            clickIntent.setAction(ACTION_CONNECT_SOFT_AP);
            // Click and delete both use request code 0 but differ in action, so the platform keeps
            // them as two distinct pending intents.
            PendingIntent click = PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            //Delete.
            Intent deleteIntent = new Intent();
            deleteIntent.setAction(ACTION_DELETE_SOFT_AP);
            // Sent when the user dismisses the notification, not when the action button is tapped.
            PendingIntent delete = PendingIntent.getBroadcast(context, 0, deleteIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            Bundle extras = new Bundle();
            extras.putBoolean("miui.showAction", true);
            extras.putParcelable("miui.appIcon",
                    Icon.createWithResource(context, R.drawable.circulate_notification_icon));

            Notification notification = new Notification.Builder(context, CHANNEL_SOFTAP)
                    .setSmallIcon(R.drawable.ic_softap_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_softap_logo))
                    .setContentTitle(context.getString(R.string.softap_notification_title,
                            info.getSsid()))
                    .setContentText(context.getString(
                            Build.IS_INTERNATIONAL_BUILD ?
                                    R.string.softap_notification_message :
                                    R.string.softap_notification_message_china))
                    .setDeleteIntent(delete)
                    .addAction(new Notification.Action(R.drawable.ic_eject_24dp,
                            context.getString(R.string.softap_notification_action),
                            click))
                    .setCategory(Notification.CATEGORY_SYSTEM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setExtras(extras)
                    .build();

            NotificationManager manager = Mirror.getInstance().getNotificationManager();
            manager.notify(SOFTAP_ID, notification);

            // Two exposure events are recorded against the peer terminal found by the combined
            // filter, only after a notification is actually posted.
            MiReportUtils.recordCountEvent(ConnectionManagerImpl.getInstance().findTerminal(ConnectionManagerImpl.OTHER_TERMINAL.and(Terminal::isMobileOrPad)),
                    "expose", "758.11.9.1.21303");
            MiReportUtils.recordStringParamsEvent(ConnectionManagerImpl.getInstance()
                            .findTerminal(ConnectionManagerImpl.OTHER_TERMINAL.and(Terminal::isMobileOrPad)), "smarthub_dau",
                    "758.11.9.1.21304", "action", "expose");
        }
    }

    public static void cancelSoftApNotification() {
        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        manager.cancel(SOFTAP_ID);
    }

    /**
     * Returns 100 on the first call, then 101, and so on; getAndIncrement keeps this unique across
     * threads.
     */
    public static int newId() {
        return ID_COUNTER.getAndIncrement();
    }

    /**
     * Posts the custom-layout text-extract notification. One pending intent from the action route
     * serves both the button and the body tap. A later call replaces the shown one, since the id
     * is fixed.
     */
    public static void sendTextExtractCustomNotification(Context context,
                                                         CustomNotificationData data) {
        // The id from the action route ties the broadcast intent to this data, so the route can
        // handle the tap.
        int action = NotificationActionRoute.generalNotificationId();
        PendingIntent pendingIntent =
                NotificationActionRoute.getPendingBroadCastIntent(context, action, data);
        Bundle extras = new Bundle();
        extras.putBoolean("miui.customHideBorder", true);
        extras.putParcelable("miui.appIcon",
                Icon.createWithResource(context, R.drawable.circulate_notification_icon));
        Notification notification =
                new NotificationCompat.Builder(context, CHANNEL_TEXT_EXTRACT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setCustomContentView(initSmallView(context, data, pendingIntent))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setExtras(extras)
                        .build();

        // Added straight into the built notification's Bundle, which notify posts as-is.
        notification.extras.putBoolean("miui.customHeight", true);
        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        // Auto-cancel removes the notification after the body is tapped.
        manager.notify(TEXT_EXTRACT_ID, notification);
    }

    public static void cancelTextExtractCustomNotification(Context context) {
        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        manager.cancel(TEXT_EXTRACT_ID);
    }

    /**
     * Shows the peer's low-battery state in a custom view built from the terminal and message. It
     * returns early when one is already active, so a newer message does not refresh the shown
     * view.
     */
    public static void sendLowbatteryStatusNotification(Terminal to, Message message) {
        Context context = Mirror.getInstance();
        // Guard against stacking: the notification shown stays until it is cancelled or dismissed.
        if (checkNotificationActive(LOW_BATTERY_ID)) {
            Logs.d(TAG, "low battery notification already exited");
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.xiaomi.mirror.action.DELTE_RELAY_LOW_BATTERY_NOTIFICATION");
        // Broadcast sent when the user swipes the notification away, so the sender can react to
        // the dismissal.
        PendingIntent delPendingintent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Bundle extras = new Bundle();
        extras.putBoolean("miui.customHideBorder", true);
        extras.putParcelable("miui.appIcon",
                Icon.createWithResource(context, R.drawable.circulate_notification_icon));

        // The content view comes from the relay client, and the large icon repeats the small
        // battery icon.
        Notification notification =
                new Notification.Builder(context, CHANNEL_LOW_BATTERY_STATUS)
                        .setSmallIcon(R.drawable.ic_notification_low_battery)
                        .setCustomContentView(RelayLowBatteryStatusClient.
                                getLowbatteryStatusNotification(to, message))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_notification_low_battery))
                        .setDeleteIntent(delPendingintent)
                        .setCategory(Notification.CATEGORY_SYSTEM)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setExtras(extras)
                        .build();

        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        manager.notify(LOW_BATTERY_ID, notification);
    }

    public static void cancelLowbatteryStatusNotification() {
        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        manager.cancel(LOW_BATTERY_ID);
    }

    /**
     * Posts the call network warning, whose button sends an explicit broadcast to
     * CallNotificationReceiver. Each call reposts under CALL_ID, replacing any one shown.
     */
    public static void sendCallNetWarningNotification(Context context) {
        Intent intent = new Intent("com.mirror.intent.action.CallNotificationReceiver");
        // Setting the component makes the broadcast explicit, so only this app's receiver gets it.
        intent.setComponent(new ComponentName(context, CallNotificationReceiver.class));

        PendingIntent killNetlinkIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        Bundle extras = new Bundle();
        extras.putBoolean("miui.showAction", true);
        extras.putBoolean("miui.showAtTail", true);
        extras.putParcelable("miui.appIcon",
                Icon.createWithResource(context, R.drawable.circulate_notification_icon));

        Notification notification = new Notification.Builder(context, CHANNEL_CALL_WARNING)
                .setSmallIcon(R.drawable.circulate_notification_icon)
                .setContentTitle(context.getString(R.string.call_error_notify_title))
                .setContentText(context.getString(R.string.call_error_notify_content))
                .addAction(
                        new Notification.Action(R.drawable.ic_eject_24dp,
                                context.getString(R.string.call_error_notify_button),
                                killNetlinkIntent))
                .setCategory(Notification.CATEGORY_SYSTEM)
                .setOngoing(true)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setExtras(extras)
                .build();
        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        manager.notify(CALL_ID, notification);
    }

    /**
     * Removes the call warning by its fixed id; the context argument is not read.
     */
    public static void cancelCallNetWarningNotification(Context context) {
        NotificationManager manager = Mirror.getInstance().getNotificationManager();
        manager.cancel(CALL_ID);
    }
}
