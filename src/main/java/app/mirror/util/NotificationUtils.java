/*
 * Builds, posts and cancels this app's status-bar notifications. Each kind uses a fixed id, so
 * posting again replaces the old one and cancel removes it: 11 connected, 13 text extract, 14 low
 * battery, 15 call warning, 16 screen permission, 17 screen-record warning, 18 permission warning,
 * 19 screen mirroring. createNotificationChannels has to have run first, because every
 * notification names one of the channels it creates. Several notifications send their tap or
 * button through CustomNotificationReceiver pending intents built from CustomNotificationData. The
 * class also keeps id counters, wraps Do Not Disturb calls, and holds static tables of package
 * names and channel ids.
 */
package app.mirror.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.message3.LyraUtils;
import app.notification.CustomNotificationReceiver;
import app.notification.NotificationHelper;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.activity.DisconnectActivity;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.notification.CustomNotificationData;
import com.xiaomi.mirror.relay.PowerSaveNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationUtils {
    /**
     * Ids handed out by nextNotificationId start at 100, and getAndIncrement gives concurrent
     * callers distinct values.
     */
    public static final AtomicInteger notificationIdCounter = new AtomicInteger(100);
    public static final ArrayList<String> miuiSystemPackages;
    /**
     * Entries are either a plain package name or a package name joined by a colon to further text,
     * so a lookup by package name alone does not match the colon forms.
     */
    public static final ArrayList<String> hiddenChannelPackages;
    /**
     * Maps a package name to one channel id or a comma-separated list of them.
     */
    public static final HashMap<String, String> channelNameMap;
    public static final ArrayList<String> incallPackages;
    /**
     * Created lazily from IslandIdStore; volatile so the double-checked creation in
     * initIslandNotificationId makes the new object visible to other threads.
     */
    public static volatile AtomicInteger islandNotificationId;

    public static void cancelConnectedNotification() {
        // Id 11 is the one showConnectedNotification posts; cancelling an id with nothing posted
        // has no visible effect.
        Mirror.getApp().getNotificationManager().cancel(11);
    }

    public static void cancelPermissionWarningNotification() {
        // Id 18 is the one showPermissionWarningNotification posts.
        Mirror.getApp().getNotificationManager().cancel(18);
    }

    public static void cancelLowBatteryNotification() {
        // Id 14 is the one showLowBatteryNotification posts.
        Mirror.getApp().getNotificationManager().cancel(14);
    }

    public static void cancelScreenRecordNotification() {
        MirrorLogger.info3("NotificationUtils", "cancelScreenRecordNotification");
        // Id 19 is the one showScreenMirroringNotification posts.
        Mirror.getApp().getNotificationManager().cancel(19);
    }

    /**
     * Posts the screen-mirroring notification again for the device whose main screen is still
     * mirrored here, and takes it down when none is (id 19 stands for one device at a time).
     */
    public static void refreshNotifications() {
        mirror.display.MirrorDisplay main = mirror.display.DisplayManagerImpl.getInstance().getMainDisplay();
        // A local-only display, or one with no device key, gets no mirroring notification, so any
        // old one is cancelled.
        if (main != null && !main.isLocalOnly() && !TextUtils.isEmpty(main.getDeviceKey())) {
            showScreenMirroringNotification(main.getDeviceKey());
        } else {
            cancelScreenRecordNotification();
        }
    }

    /**
     * Id 15 is the call-relay network warning, posted on the "call_warning" channel.
     */
    public static void cancelCallNetWarningNotification(Context context) {
        Mirror.getApp().getNotificationManager().cancel(15);
    }

    public static void cancelScreenPermissionNotification() {
        // Id 16 is the one showScreenPermissionNotification posts.
        Mirror.getApp().getNotificationManager().cancel(16);
    }

    public static void cancelScreenRecordWarningNotification() {
        // Id 17 is the one showScreenRecordWarningNotification posts.
        Mirror.getApp().getNotificationManager().cancel(17);
    }

    public static void cancelTextExtractNotification(Context context) {
        // Id 13 is the one showTextExtractNotification posts.
        Mirror.getApp().getNotificationManager().cancel(13);
    }

    public static boolean isNotificationActive(int notificationId) {
        // getActiveNotifications lists only this app's posted notifications; an empty list leaves
        // found false.
        StatusBarNotification[] activeNotifications = Mirror.getApp().getNotificationManager().getActiveNotifications();
        int length = activeNotifications.length;
        boolean found = false;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            } else if (activeNotifications[index].getId() == notificationId) {
                found = true;
                break;
            } else {
                index++;
            }
        }
        return found;
    }

    public static void collapseStatusBar(Context context) {
        // The "statusbar" service is fetched by its string name, and nothing happens when it is
        // unavailable.
        Object statusBarManager = context.getSystemService("statusbar");
        if (statusBarManager != null) {
            try {
                // collapsePanels is not public API, so it is looked up and called through
                // reflection; any exception from lookup or call is logged and ignored.
                Class.forName("android.app.StatusBarManager").getMethod("collapsePanels").invoke(statusBarManager, new Object[0]);
                MirrorLogger.debug3("NotificationUtils", "collapseStatusBar");
            } catch (Exception e) {
                MirrorLogger.warn3("NotificationUtils", "collapseStatusBar error " + e.getMessage());
            }
        }
    }

    public static void createNotificationChannels() {
        Mirror app = Mirror.getApp();
        // Importance values are 1 min, 2 low, 3 default, 4 high; creating a channel that already
        // exists only updates its name, so this can run on every start.
        app.getNotificationManager().createNotificationChannels(Arrays.asList(new NotificationChannel("foreground", "foreground", 1), new NotificationChannel("connected", "connected", 2), new NotificationChannel("softap", "softap", 4), new NotificationChannel("text_extract", "text_extract", 4), new NotificationChannel("lowBatteryStatus", "lowBatteryStatus", 4), new NotificationChannel("call_warning", "call_warning", 4), new NotificationChannel("screen_permission_warning", "screen_permission_warning", 4), new NotificationChannel("screen_record_warning", "screen_record_warning", 4), new NotificationChannel("channel_island", "channel_island", 3)));
        // The old "download" channel is deleted and replaced by "download_", which has a localized
        // name and description.
        app.getNotificationManager().deleteNotificationChannel("download");
        NotificationChannel notificationChannel = new NotificationChannel("download_", app.getString(R.string.download_notification_channel_name), 4);
        notificationChannel.setDescription(app.getString(R.string.download_notification_channel_des));
        // No sound, no badge, and lockscreen visibility 1, which is public, so download progress
        // appears in full on the lock screen.
        notificationChannel.setSound(null, null);
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(1);
        app.getNotificationManager().createNotificationChannel(notificationChannel);
    }

    public static int getInterruptionFilter() {
        MirrorLogger.debug3("NotificationUtils", "try to get dnd mode status");
        try {
            return Mirror.getApp().getNotificationManager().getCurrentInterruptionFilter();
        } catch (Throwable th) {
            MirrorLogger.error2("NotificationUtils", "error occurred while getting DND mode", th);
            // -1 is returned when the call throws, a value outside the interruption filter
            // constants, so callers can tell failure from a real mode.
            return -1;
        }
    }

    public static void initIslandNotificationId() {
        // The outer check skips the lock once the counter exists, and the inner check stops two
        // threads from both loading the stored value.
        if (islandNotificationId == null) {
            synchronized (NotificationUtils.class) {
                if (islandNotificationId == null) {
                    islandNotificationId = new AtomicInteger(IslandIdStore.getIslandNotificationId(Mirror.getApp()));
                }
            }
        }
    }

    public static int getIslandNotificationId() {
        initIslandNotificationId();
        // Reads the current value without moving it; incrementIslandNotificationId advances it.
        return islandNotificationId.get();
    }

    // Maps the channel importance to a status; status 1 falls back to 3 when floating is not allowed.
    public static int getFloatNotificationStatus(Context context, int userId, String packageName, String channelId) {
        NotificationChannel notificationChannel = NotificationHelper.getNotificationChannel(context.getPackageName(), userId, packageName, channelId);
        // Status 2 is kept when the channel is not found or its importance is DEFAULT, MAX or
        // NONE.
        int status = 2;
        if (notificationChannel != null) {
            int importance = notificationChannel.getImportance();
            if (importance != NotificationManager.IMPORTANCE_MIN) {
                if (importance != NotificationManager.IMPORTANCE_LOW) {
                    // Worked cases: MIN gives 4, LOW gives 3, and HIGH gives 1, which becomes 3
                    // below if the package may not float.
                    if (importance == NotificationManager.IMPORTANCE_HIGH) {
                        status = 1;
                    }
                } else {
                    status = 3;
                }
            } else {
                status = 4;
            }
        }
        if (status != 1) {
            return status;
        }
        // canFloat is consulted only for status 1, so other statuses come back without that check.
        boolean canFloat = NotificationHelper.canFloat(context, packageName);
        int result = 3;
        if (canFloat) {
            result = status;
        }
        MirrorLogger.debug3("NotificationUtils", "isAllowFloat:" + canFloat);
        return result;
    }

    public static RemoteViews createCustomRemoteViews(Context context, CustomNotificationData customNotificationData, PendingIntent pendingIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_text);
        // The text container is emptied first, so the layout starts with no child views before the
        // fields are filled in.
        remoteViews.removeAllViews(R.id.relative_text_content);
        remoteViews.setImageViewResource(R.id.icon, customNotificationData.getIconRes());
        remoteViews.setTextViewText(R.id.button, customNotificationData.getButtonText());
        // The action button fires the same pending intent the caller passes in, which callers here
        // also use as the content intent.
        remoteViews.setOnClickPendingIntent(R.id.button, pendingIntent);
        remoteViews.setTextViewText(R.id.title, customNotificationData.getTitle());
        remoteViews.setTextViewText(R.id.text, customNotificationData.getContent());
        return remoteViews;
    }

    public static int nextNotificationId() {
        // Each call returns the next counter value: the first gives 100, the next 101.
        return notificationIdCounter.getAndIncrement();
    }

    public static void showConnectedNotification(Context context, Terminal terminal, int connectCode) {
        // Tapping the body opens the settings action; UPDATE_CURRENT refreshes an existing
        // matching PendingIntent. It shares request code 0 with the disconnect intent, but the two
        // intents differ, so they stay separate.
        PendingIntent settingsIntent = PendingIntent.getActivity(context, 0, new Intent("miui.intent.action.MIRROR_SETTING"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnectIntent = PendingIntent.getActivity(context, 0, new Intent(context, DisconnectActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.showAction", true);
        // An empty terminal alias falls back to the localized default terminal name in the title.
        String alias = TextUtils.isEmpty(terminal.getAlias()) ? Mirror.getApp().getText(R.string.default_terminal_name).toString() : terminal.getAlias();
        int textRes = R.string.connected_notification_text;
        // When connectCode is at least 3, the app icon extra is added, and on a pad the text switches to the
        // pad string.
        if (connectCode >= 3) {
            if (DeviceUtils2.isPad()) {
                textRes = R.string.connected_notification_text_pad;
            }
            bundle.putParcelable("miui.appIcon", Icon.createWithResource(context, R.drawable.ic_launcher_mirror));
        }
        // Ongoing, so the user cannot swipe it away; it stays until cancelConnectedNotification
        // cancels id 11 or it is posted again.
        Notification notification = new Notification.Builder(context, "connected").setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.connected_notification_title, alias)).setContentText(context.getString(textRes)).setContentIntent(settingsIntent).addAction(new Notification.Action(R.drawable.ic_remove, context.getString(R.string.disconnect), disconnectIntent)).setCategory("sys").setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC).setExtras(bundle).build();
        Mirror.getApp().getNotificationManager().notify(11, notification);
    }

    public static void showPermissionWarningNotification(Context context, CustomNotificationData customNotificationData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("miui.appIcon", Icon.createWithResource(context, R.drawable.ic_launcher_mirror));
        // The tap intent's request code comes from CustomNotificationReceiver.nextRequestCode;
        // PendingIntents with different request codes are kept apart.
        Notification notification = new NotificationCompat.Builder(context, "screen_permission_warning").setSmallIcon(R.drawable.ic_launcher_mirror).setContentTitle(customNotificationData.getTitle()).setContentText(customNotificationData.getContent()).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PUBLIC).setExtras(bundle).setAutoCancel(true).setContentIntent(CustomNotificationReceiver.buildPendingIntent(context, CustomNotificationReceiver.nextRequestCode(), customNotificationData)).build();
        // Shares the screen_permission_warning channel with id 16 but uses its own id, so both can
        // be shown together.
        Mirror.getApp().getNotificationManager().notify(18, notification);
    }

    public static void showScreenMirroringNotification(String deviceId) {
        String deviceDisplayName = LyraUtils.getDeviceDisplayName(deviceId);
        CustomNotificationData customNotificationData = new CustomNotificationData();
        customNotificationData.setTitle(Mirror.getApp().getString(R.string.connected_notification_title, new Object[]{deviceDisplayName}));
        customNotificationData.setContent(Mirror.getApp().getString(R.string.connected_notification_text));
        customNotificationData.setButtonText(Mirror.getApp().getString(R.string.disconnect));
        customNotificationData.setIconRes(R.drawable.ic_launcher_mirror);
        // The device id travels in the intent extra, so the receiver knows which device's
        // mirroring the button refers to.
        customNotificationData.setNotificationType(1);
        Intent intent = new Intent();
        // The intent is limited to this app's package and carries the "action_screen_mirroring"
        // action for CustomNotificationReceiver.
        intent.setPackage(Mirror.getApp().getPackageName());
        intent.setAction("action_screen_mirroring");
        intent.putExtra("deviceId", deviceId);
        customNotificationData.setIntent(intent);
        // The request code is fixed at 19, matching the notification id.
        PendingIntent buildPendingIntent = CustomNotificationReceiver.buildPendingIntent(Mirror.getApp(), 19, customNotificationData);
        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.showAction", true);
        bundle.putParcelable("miui.appIcon", Icon.createWithResource(Mirror.getApp(), R.drawable.ic_launcher_mirror));
        // The only action is the disconnect button, with no content intent; ongoing on the
        // "connected" channel like id 11.
        Notification notification = new Notification.Builder(Mirror.getApp(), "connected").setSmallIcon(R.drawable.ic_notification).setContentTitle(customNotificationData.getTitle()).setContentText(customNotificationData.getContent()).addAction(new Notification.Action(R.drawable.ic_remove, customNotificationData.getButtonText(), buildPendingIntent)).setCategory("sys").setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC).setExtras(bundle).build();
        // A fixed id means a second device's mirroring notification replaces the first.
        Mirror.getApp().getNotificationManager().notify(19, notification);
    }

    public static void showLowBatteryNotification(RemoteDevice remoteDevice, Message message) {
        Context app = Mirror.getApp();
        // While id 14 is still shown, a new low-battery message is dropped rather than shown again
        // or updated.
        if (isNotificationActive(14)) {
            MirrorLogger.debug3("NotificationUtils", "low battery notification already exited");
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.xiaomi.mirror.action.DELTE_RELAY_LOW_BATTERY_NOTIFICATION");
        // When the user dismisses the notification, this broadcast action is sent.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.customHideBorder", true);
        bundle.putParcelable("miui.appIcon", Icon.createWithResource(app, R.drawable.ic_launcher_mirror));
        // The same custom view from PowerSaveNotifier serves as both the normal and the heads-up
        // content.
        RemoteViews buildNotification = PowerSaveNotifier.buildNotification(remoteDevice, message);
        Notification notification = new Notification.Builder(app, "lowBatteryStatus").setSmallIcon(R.drawable.ic_low_battery).setCustomContentView(buildNotification).setCustomHeadsUpContentView(buildNotification).setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_low_battery)).setDeleteIntent(deleteIntent).setCategory("sys").setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setExtras(bundle).build();
        Mirror.getApp().getNotificationManager().notify(14, notification);
    }

    public static void showScreenPermissionNotification(Context context, CustomNotificationData customNotificationData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("miui.appIcon", Icon.createWithResource(context, R.drawable.ic_launcher_mirror));
        // Same content and tap handling as showPermissionWarningNotification, but posted under id
        // 16.
        Notification notification = new NotificationCompat.Builder(context, "screen_permission_warning").setSmallIcon(R.drawable.ic_launcher_mirror).setContentTitle(customNotificationData.getTitle()).setContentText(customNotificationData.getContent()).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PUBLIC).setExtras(bundle).setAutoCancel(true).setContentIntent(CustomNotificationReceiver.buildPendingIntent(Mirror.getApp(), CustomNotificationReceiver.nextRequestCode(), customNotificationData)).build();
        Mirror.getApp().getNotificationManager().notify(16, notification);
    }

    public static void showScreenRecordWarningNotification(String deviceId) {
        String deviceDisplayName = LyraUtils.getDeviceDisplayName(deviceId);
        CustomNotificationData customNotificationData = new CustomNotificationData();
        customNotificationData.setTitle(Mirror.getApp().getString(R.string.screen_record_warning_title));
        // The device's display name is filled into the warning text, while the device id goes into
        // the intent extra below.
        customNotificationData.setContent(Mirror.getApp().getString(R.string.screen_record_warning_content, new Object[]{deviceDisplayName}));
        customNotificationData.setButtonText(Mirror.getApp().getString(R.string.screen_record_warning_stop));
        customNotificationData.setIconRes(R.drawable.ic_launcher_mirror);
        customNotificationData.setNotificationType(1);
        Intent intent = new Intent();
        intent.setAction("action_screen_record_warning");
        intent.putExtra("deviceId", deviceId);
        customNotificationData.setIntent(intent);
        // One pending intent serves as the button, the heads-up button and the content tap.
        PendingIntent buildPendingIntent = CustomNotificationReceiver.buildPendingIntent(Mirror.getApp(), CustomNotificationReceiver.nextRequestCode(), customNotificationData);
        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.customHideBorder", true);
        bundle.putBoolean("miui.customHeight", true);
        bundle.putParcelable("miui.appIcon", Icon.createWithResource(Mirror.getApp(), R.drawable.ic_launcher_mirror));
        // createCustomRemoteViews is called once per view, so the normal and heads-up layouts get
        // separate RemoteViews with the same content.
        Notification notification = new NotificationCompat.Builder(Mirror.getApp(), "screen_record_warning").setSmallIcon(R.drawable.ic_notification).setContentTitle(customNotificationData.getTitle()).setContentText(customNotificationData.getContent()).setCustomContentView(createCustomRemoteViews(Mirror.getApp(), customNotificationData, buildPendingIntent)).setCustomHeadsUpContentView(createCustomRemoteViews(Mirror.getApp(), customNotificationData, buildPendingIntent)).setContentIntent(buildPendingIntent).setExtras(bundle).setAutoCancel(true).build();
        Mirror.getApp().getNotificationManager().notify(17, notification);
    }

    public static void showTextExtractNotification(Context context, CustomNotificationData customNotificationData) {
        PendingIntent buildPendingIntent = CustomNotificationReceiver.buildPendingIntent(context, CustomNotificationReceiver.nextRequestCode(), customNotificationData);
        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.customHideBorder", true);
        bundle.putParcelable("miui.appIcon", Icon.createWithResource(context, R.drawable.ic_launcher_mirror));
        Notification notification = new NotificationCompat.Builder(context, "text_extract").setSmallIcon(R.drawable.ic_notification).setContentTitle(customNotificationData.getTitle()).setCustomContentView(createCustomRemoteViews(context, customNotificationData, buildPendingIntent)).setAutoCancel(true).setContentIntent(buildPendingIntent).setExtras(bundle).build();
        // Put into the built notification's extras after build(), so it is still included when
        // notify posts it.
        notification.extras.putBoolean("miui.customHeight", true);
        Mirror.getApp().getNotificationManager().notify(13, notification);
    }

    public static void setInterruptionFilter(int filter) {
        MirrorLogger.debug3("NotificationUtils", "setInterruptionFilter: " + filter);
        try {
            // Changing the filter throws without Do Not Disturb access; the error is logged and
            // the mode stays as it was.
            Mirror.getApp().getNotificationManager().setInterruptionFilter(filter);
        } catch (Throwable th) {
            MirrorLogger.error2("NotificationUtils", "error occurred while enabling DND mode", th);
        }
    }

    public static void incrementIslandNotificationId() {
        initIslandNotificationId();
        // Incremented first, so the stored value is already the next island id.
        MirrorLogger.info3("NotificationUtils", "islandNotificationId increased =" + islandNotificationId.incrementAndGet());
        // Worked wrap: 2000 becomes 2001, which is over 2000, so it resets to 1000; after the
        // first wrap the value stays between 1000 and 2000.
        if (islandNotificationId.get() > 2000) {
            islandNotificationId.set(1000);
        }
        // Saved after every change, so the next process starts from this value through
        // initIslandNotificationId.
        IslandIdStore.setIslandNotificationId(Mirror.getApp(), islandNotificationId.get());
    }

    static {
        // The tables are filled once when the class loads and are plain ArrayLists and a HashMap.
        miuiSystemPackages = new ArrayList<>();
        miuiSystemPackages.add("com.miui.systemAdSolution");
        miuiSystemPackages.add("com.miui.notification");
        miuiSystemPackages.add("com.xiaomi.mirror");
        miuiSystemPackages.add("com.xiaomi.NetworkBoost");
        miuiSystemPackages.add("com.miui.cloudbackup");
        miuiSystemPackages.add("com.miui.tsmclient");
        miuiSystemPackages.add("com.miui.contentextension");
        // Several entries also appear in miuiSystemPackages, such as "com.miui.notification" and
        // "com.xiaomi.mirror".
        hiddenChannelPackages = new ArrayList<>();
        hiddenChannelPackages.add("com.xiaomi.mis");
        hiddenChannelPackages.add("com.miui.voicetrigger");
        hiddenChannelPackages.add("com.xiaomi.uatalive:mimonitor_bootload");
        hiddenChannelPackages.add("com.jtom.userprobation");
        hiddenChannelPackages.add("com.xiaomi.joyose");
        hiddenChannelPackages.add("com.miui.home");
        hiddenChannelPackages.add("com.mi.android.globallauncher");
        hiddenChannelPackages.add("com.android.providers.contacts");
        hiddenChannelPackages.add("com.android.updater");
        hiddenChannelPackages.add("com.miui.gallery");
        hiddenChannelPackages.add("com.mi.android.globalFileexplorer");
        hiddenChannelPackages.add("com.miui.securitycenter");
        hiddenChannelPackages.add("com.miui.cloudappbackup");
        hiddenChannelPackages.add("com.miui.fmradio");
        hiddenChannelPackages.add("com.android.systemui");
        hiddenChannelPackages.add("com.miui.contentextension");
        hiddenChannelPackages.add("com.android.mms");
        hiddenChannelPackages.add("com.miui.smsextra");
        hiddenChannelPackages.add("com.miui.securitycore");
        hiddenChannelPackages.add("com.miui.notification");
        hiddenChannelPackages.add("com.mi.health");
        hiddenChannelPackages.add("com.xiaomi.market:com.xiaomi.market_hide");
        hiddenChannelPackages.add("com.xiaomi.mipicks");
        hiddenChannelPackages.add("com.xiaomi.discover");
        hiddenChannelPackages.add("com.miui.mishare.connectivity");
        hiddenChannelPackages.add("com.qualcomm.wfd.service");
        hiddenChannelPackages.add("com.miui.notes");
        hiddenChannelPackages.add("com.miui.tsmclient");
        hiddenChannelPackages.add("com.mi.android.globalminusscreen");
        hiddenChannelPackages.add("com.mfashiongallery.emag");
        hiddenChannelPackages.add("com.android.thememanager");
        hiddenChannelPackages.add("com.android.mtp");
        hiddenChannelPackages.add("com.miui.voiceassist:com.miui.voiceassistforeground");
        hiddenChannelPackages.add("com.miui.misound");
        hiddenChannelPackages.add("com.xiaomi.mirror");
        hiddenChannelPackages.add("com.miui.personalassistant");
        hiddenChannelPackages.add("com.xiaomi.miplay_client");
        hiddenChannelPackages.add("com.miui.screenshot");
        hiddenChannelPackages.add("com.xiaomi.mi_connect_service");
        hiddenChannelPackages.add("com.miui.cleanmaster");
        hiddenChannelPackages.add("com.miui.cleaner");
        hiddenChannelPackages.add("com.xiaomi.simactivate.service");
        hiddenChannelPackages.add("com.drariro.service:hide_foreground");
        hiddenChannelPackages.add("com.xiaomi.aiasst.vision:ai_toolbox_fs");
        hiddenChannelPackages.add("com.quicinc.voice.activation");
        hiddenChannelPackages.add("com.oray.sunlogin.service");
        hiddenChannelPackages.add("com.magiear.handsfree.assistant");
        channelNameMap = new HashMap<>();
        // Each value is one channel id or several comma-separated ids, for example three for
        // "com.miui.misound". Keys "com.xiaomi.aicr" and "com.drariro.service" have no exact match
        // in hiddenChannelPackages.
        channelNameMap.put("com.miui.gallery", "com.miui.gallery.hide");
        channelNameMap.put("com.miui.securitycenter", "securitycenter_resident_notification_hide");
        channelNameMap.put("com.android.mtp", "device_notification_channel");
        channelNameMap.put("com.android.mms", "Channel_Foreground_Service");
        channelNameMap.put("com.xiaomi.mipicks", "com.xiaomi.mipicks_hide");
        channelNameMap.put("com.xiaomi.discover", "com.xiaomi.discover_hide,com.xiaomi.discover_hide_unique");
        channelNameMap.put("com.miui.mishare.connectivity", "MiShare");
        channelNameMap.put("com.mfashiongallery.emag", "gallery_overlay_windows");
        channelNameMap.put("com.miui.misound", "misound_sound,misound_assist,misound_protect");
        channelNameMap.put("com.xiaomi.mirror", "foreground");
        channelNameMap.put("com.miui.screenshot", "SCN,AITSCN");
        channelNameMap.put("com.xiaomi.simactivate.service", "com.xiaomi.simactivate.service.CHANNEL_ID");
        channelNameMap.put("com.drariro.service", "hide_foreground");
        channelNameMap.put("com.xiaomi.aicr", "aicr_service_notification");
        // Holds a single package, "com.android.incallui".
        incallPackages = new ArrayList<>();
        incallPackages.add("com.android.incallui");
    }
}
