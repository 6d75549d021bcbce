/*
 * Listens to the phone's notifications, relays selected ones to a connected PC terminal and
 * carries out the PC's actions on them. onNotificationPosted first runs every registered
 * NotificationListener; then, only when a PC terminal is found, it filters the notification,
 * records it in activeNotifications under a package~id key and sends a NotificationPostMessage.
 * Interaction messages arrive through ListenerBinder.handleInteraction, which looks that same key
 * up in the map to fire a button, open the content, clear notifications or launch the content on a
 * new remote display. onNotificationRemoved reports removals of tracked keys to the PC and drops
 * them from the map.
 */
package com.xiaomi.mirror.notification;

import app.support.AppSupportUtils;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.Display;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.NotificationInteractionMessage;
import com.xiaomi.mirror.message.NotificationPostMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.SdkCompatUtils;
import app.mirror.util.ImageUtils;
import app.mirror.util.NotificationUtils;
import app.mirror.util.ReflectionUtils;
import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.ToastUtils;

import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.TaskStackManager;

public class MirrorNotificationListenerService extends NotificationListenerService {
    /**
     * Returned from onBind, so a client that binds this service gets direct access to listener
     * registration and interaction handling.
     */
    public final ListenerBinder binder = new ListenerBinder();
    /**
     * Notifications relayed to the PC, keyed by buildNotificationKey; the interaction methods lock
     * on this map, while the post and removal paths rely only on the map's own thread safety.
     */
    public final ConcurrentHashMap<String, StatusBarNotification> activeNotifications
            = new ConcurrentHashMap<String, StatusBarNotification>();
    /**
     * A copy-on-write list lets listeners be added or removed while a post or removal callback is
     * iterating over it.
     */
    public final CopyOnWriteArrayList<NotificationListener> listeners
            = new CopyOnWriteArrayList<NotificationListener>();

    public class ListenerBinder extends Binder {
        public void addListener(NotificationListener listener) {
            listeners.add(listener);
        }

        public void removeListener(NotificationListener listener) {
            listeners.remove(listener);
        }

        /**
         * Maps the PC's interaction type to an action on a tracked notification: 2 presses a
         * button, 3 removes one notification, 4 removes a group, 5 clears non-ongoing ones, 6
         * opens the content here and 7 opens it on a remote display; any other type is ignored.
         */
        public void handleInteraction(NotificationInteractionMessage message) {
            MirrorLogger.error3("MirrorNotification", message.toString());
            switch (message.type) {
                case 2:
                    int id;
                    try {
                        // Button ids are the action indexes sent in the post message, so "1" fires
                        // actions[1]; a non-numeric id is logged and nothing runs.
                        id = Integer.parseInt(message.buttonId);
                        performAction(message.messageId, id);
                    } catch (NumberFormatException e) {
                        MirrorLogger.warn3("MirrorNotification",
                                "parse id error! performButtonAction, " + message.buttonId);
                    }
                    break;
                case 3:
                    removeNotification(message.messageId);
                    break;
                case 4:
                    removeGroupNotifications(message.group);
                    break;
                case 5:
                    removeNonOngoing();
                    break;
                case 6:
                    startContentIntent(message.messageId);
                    break;
                case 7:
                    launchContentOnRemoteDisplay(message.messageId);
                    break;
            }
        }
    }

    /**
     * Receives every posted and removed notification before any relay filtering, even with no PC
     * connected; register through ListenerBinder.addListener.
     */
    public interface NotificationListener {
        void onPosted(StatusBarNotification sbn);
        void onRemoved(StatusBarNotification sbn);
    }

    /**
     * A notification counts as a summary here only when it has no content intent, has a group and
     * carries the group summary flag; summaries with a content intent are still relayed.
     */
    public static boolean isGroupSummary(StatusBarNotification notification) {
        Notification n = notification.getNotification();
        return n.contentIntent == null && n.getGroup() != null
                && (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * All three must match: id Integer.MAX_VALUE, tag "ranker_group" and group "ranker_group".
     */
    public static boolean isRankerGroup(StatusBarNotification notification) {
        return notification.getId() == Integer.MAX_VALUE
                && "ranker_group".equals(notification.getTag())
                && "ranker_group".equals(notification.getNotification().getGroup());
    }

    /**
     * True for any ongoing notification unless its package is in NotificationUtils.incallPackages,
     * so only those packages' ongoing notifications reach the next check.
     */
    public static boolean isOngoingFromNonWhitelisted(Notification n, StatusBarNotification sbn) {
        return ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                && !NotificationUtils.incallPackages.contains(sbn.getPackageName());
    }

    /**
     * An ongoing notification passes only with FLAG_HIGH_PRIORITY set; an ongoing notification
     * from an in-call package without that flag is still dropped.
     */
    public static boolean isOngoingNotification(Notification n) {
        return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0
                && (n.flags & Notification.FLAG_HIGH_PRIORITY) == 0;
    }

    public final String toStringOrNull(CharSequence c) {
        return c == null ? null : c.toString();
    }

    /**
     * Only package and id form the key, so package "pkg" with id 42 gives "pkg~42"; tag and user
     * are ignored, and two notifications sharing package and id overwrite each other's entry.
     */
    public final String buildNotificationKey(StatusBarNotification sbn) {
        return sbn.getPackageName() + "~" + sbn.getId();
    }

    /**
     * Drops every tracked non-ongoing entry, then asks the system to cancel all notifications;
     * ongoing entries stay tracked.
     */
    public final void removeNonOngoing() {
        synchronized (activeNotifications) {
            Collection<StatusBarNotification> values = activeNotifications.values();
            // The concurrent map's iterator tolerates removal during iteration, so no copy of the
            // values is taken first.
            for (StatusBarNotification value : values) {
                if (!value.isOngoing()) {
                    activeNotifications.remove(buildNotificationKey(value));
                }
            }
        }
        cancelAllNotifications();
    }

    /**
     * A null or empty group does nothing; otherwise each tracked notification in that group is
     * both untracked and cancelled by its system key.
     */
    public final void removeGroupNotifications(String group) {
        synchronized (activeNotifications) {
            if (!TextUtils.isEmpty(group)) {
                Collection<StatusBarNotification> values = activeNotifications.values();
                for (StatusBarNotification sbn : values) {
                    Notification n = sbn.getNotification();
                    if (n != null && TextUtils.equals(group, n.getGroup())) {
                        activeNotifications.remove(buildNotificationKey(sbn));
                        cancelNotification(sbn.getKey());
                    }
                }
            }
        }
    }

    /**
     * messageKey is the package~id key, while cancelNotification needs the notification's own
     * system key; an untracked key does nothing.
     */
    public final void removeNotification(String messageKey) {
        synchronized (activeNotifications) {
            StatusBarNotification statusBarNotification = activeNotifications.remove(messageKey);
            if (statusBarNotification != null) {
                cancelNotification(statusBarNotification.getKey());
            }
        }
    }

    /**
     * Returns null for null input or when the reflective call fails; the caller treats that as no
     * messages.
     */
    public static List getMessagesFromBundle(Parcelable[] messageBundleParcelables) {
        if (messageBundleParcelables == null) {
            return null;
        }
        // getMessagesFromBundleArray is not accessible, so it is called through reflection
        List messages = null;
        try {
            Method getMessagesFromBundleArray = Notification.MessagingStyle.Message.class.getDeclaredMethod("getMessagesFromBundleArray" , Parcelable[].class);
            getMessagesFromBundleArray.setAccessible(true);
            messages = (List) getMessagesFromBundleArray.invoke(null, (Object) messageBundleParcelables);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return messages;
    }



    /**
     * Registers this listener with the system through the hidden registerAsSystemService, passing
     * this service's component and -1 as the last argument; a failure is only logged and the
     * binder is still returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        MirrorLogger.debug3("MirrorNotification", "onBind ");
        try {
            Method registerAsSystemService = NotificationListenerService.class.getDeclaredMethod("registerAsSystemService", new Class[]{Context.class, ComponentName.class, int.class});
            registerAsSystemService.setAccessible(true);
            registerAsSystemService.invoke(this, this, new ComponentName(getPackageName(),
                    this.getClass().getCanonicalName()), -1);
        } catch (Exception e) {
            MirrorLogger.error2("MirrorNotification", "Unable to register notification listener", e);
        }
        return binder;
    }

    /**
     * Undoes the registration from onBind before the normal unbind handling; a failure is only
     * logged.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        MirrorLogger.debug3("MirrorNotification", "onUnbind ");
        try {
            Method unregisterAsSystemService = NotificationListenerService.class.getDeclaredMethod("unregisterAsSystemService");
            unregisterAsSystemService.setAccessible(true);
            unregisterAsSystemService.invoke(this);
        } catch (Exception e) {
            MirrorLogger.error2("MirrorNotification", "Unable to register notification listener", e);
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The relay style sent with every post message is always 1.
        int relayStyle = 1;

        // Local listeners see every posted notification, before any filtering and even when no PC
        // is connected.
        for (NotificationListener listener : listeners) {
            listener.onPosted(sbn);
        }

        // Nothing is filtered, tracked or relayed unless a PC terminal is connected.
        if(ConnectionManagerImpl.getInstance().findPcTerminal() != null){
            if (sbn == null || sbn.getNotification() == null) {
                MirrorLogger.debug3("MirrorNotification", "sbn is null, don't send");
                return;
            }

            // Packages in this NotificationUtils set are never relayed.
            if(NotificationUtils.miuiSystemPackages.contains(sbn.getPackageName())){
                MirrorLogger.debug3("MirrorNotification", "Filter app's notification, don't send. " + sbn.getPackageName());
                return;
            }

            if (isRankerGroup(sbn) || isGroupSummary(sbn)) {
                MirrorLogger.debug3("MirrorNotification", "group notification, don't send");
                return;
            }

            Notification notification = sbn.getNotification();
            if(notification == null){
                MirrorLogger.debug3("MirrorNotification", "notification is null");
                return;
            }

            // Foreground-service notifications are dropped only for packages listed in
            // hiddenChannelPackages.
            if((notification.flags&Notification.FLAG_FOREGROUND_SERVICE) != 0
                    && NotificationUtils.hiddenChannelPackages.contains(sbn.getPackageName())){
                MirrorLogger.debug3("MirrorNotification", "Filter app's notification as SystemUI, don't send. " + sbn.getPackageName());
                return;
            }

            // filter configured channels of the package
            String channels = NotificationUtils.channelNameMap.get(sbn.getPackageName());
            // The configured value is a comma-separated channel list, so "a,b" drops channels "a"
            // and "b"; entries are not trimmed, so "a, b" would match " b" rather than "b".
            if(!TextUtils.isEmpty(channels)){
                List<String> channelsList = Arrays.asList(channels.split(","));
                if(channelsList.contains(notification.getChannelId())){
                    MirrorLogger.debug3("MirrorNotification",
                            "Filter app's channel notification, don't send. " + sbn.getPackageName()
                                    + ", channelId:" + notification.getChannelId());
                    return;
                }
            }

            // 非白名单应用的常驻通知不发送
            if(isOngoingFromNonWhitelisted(notification, sbn)){
                MirrorLogger.debug3("MirrorNotification", "not WhiteApp ongoing notification  , don't send. " + sbn.getPackageName());
                return;
            }

            // 非高优先级的常驻通知不发送
            if (isOngoingNotification(notification)) {
                MirrorLogger.debug3("MirrorNotification", "WhiteApp ongoing notification but not HIGH_PRIORITY,don't send. " + sbn.getPackageName());
                return;
            }

            // Notifications from access-controlled apps are not relayed.
            if (DeviceUtils2.isAppAccessControlled(sbn.getPackageName())) {
                MirrorLogger.debug3("MirrorNotification", "locked app notification");
                return;
            }

            String group = notification.getGroup();
            MirrorLogger.debug3("MirrorNotification", "group is:" + group);
            if (group != null) {
                String lowerCase = group.toLowerCase();
                // Group names are compared in lower case, so "Chat_AUTOGROUP" or "Silent" both
                // stop the relay.
                if (lowerCase.endsWith("_autogroup") || TextUtils.equals(lowerCase, "silent")) {
                    MirrorLogger.debug3("MirrorNotification", "ignore notification of group " + group);
                    return;
                }
            }

            if(MessageManagerImpl.get() == null){
                // messageManager has been released
                return;
            }

            String messageKey = buildNotificationKey(sbn);
            // The entry is stored before the app info, style and importance checks, so it stays
            // tracked even when one of those checks stops the send.
            activeNotifications.put(messageKey, sbn);

            ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance().getAppInfo(sbn.getPackageName());
            if(appInfo == null){
                MirrorLogger.warn3("MirrorNotification", "getAppInfo error, don't send. " + sbn.getPackageName());
                return;
            }

            // The small icon sent is the app's icon from ThirdAppManager, not the notification's
            // own small icon.
            ByteString smallIcon = ImageUtils.compressDrawable(appInfo.getIcon());
            String appName = appInfo.getLabelText();

            long when = notification.when;

            // loadDrawable needs a Context, so the service itself is passed; without a large icon,
            // null is handed to compressDrawable.
            Drawable largeIconDrawable = notification.getLargeIcon() != null ? notification.getLargeIcon().loadDrawable(this) : null;
            ByteString largeIcon = ImageUtils.compressDrawable(largeIconDrawable);

            Bundle extras = notification.extras;
            String title = toStringOrNull(extras.getCharSequence("android.title"));
            String text = toStringOrNull(extras.getCharSequence("android.text"));

            // Template class names map to style codes: none gives 1, BigPicture 2, BigText 3,
            // Inbox 4 and Messaging 5; any other template returns without sending.
            int style;
            String template = extras.getString(Notification.EXTRA_TEMPLATE);
            if (TextUtils.isEmpty(template)) {
                style = 1;
            } else if (template.equals(Notification.BigPictureStyle.class.getName())) {
                style = 2;
            } else if (template.equals(Notification.BigTextStyle.class.getName())) {
                style = 3;
            } else if (template.equals(Notification.InboxStyle.class.getName())) {
                style = 4;
            } else if (template.equals(Notification.MessagingStyle.class.getName())) {
                style = 5;
            } else {
                // 过滤其他的样式
                return;
            }

            // 无样式且无标题的通知不发送

            if (style == 1 && TextUtils.isEmpty(title)) {
                return;
            }

            // Picture, big text, lines and messages are read for every style, not just for the
            // style they belong to.
            Bitmap picture = extras.getParcelable("android.picture");
            ByteString bigPicture = ImageUtils.toPngBytes(picture);

            String bigText = toStringOrNull(extras.getCharSequence("android.bigText"));

            CharSequence[] lineArray = extras.getCharSequenceArray("android.textLines");
            List<String> lines = null;
            // An absent or empty line array leaves lines null rather than an empty list.
            if (lineArray != null && lineArray.length > 0) {
                lines = new ArrayList<String>(lineArray.length);
                for (CharSequence lineCs : lineArray) {
                    lines.add(lineCs.toString());
                }
            }

            List<NotificationPostMessage.Message> messages = null;
            Parcelable[] messageBundles = extras.getParcelableArray("android.messages");
            // A failed reflective conversion yields an empty messages list, whereas having no
            // message bundles at all leaves messages null.
            if (messageBundles != null && messageBundles.length > 0) {
                List messageObjs = getMessagesFromBundle(messageBundles);
                if (messageObjs == null) {
                    messageObjs = new ArrayList();
                }
                messages = new ArrayList<NotificationPostMessage.Message>(
                        messageObjs.size());
                for (Object obj : messageObjs) {
                    Notification.MessagingStyle.Message msgStyle = (Notification.MessagingStyle.Message) obj;
                    NotificationPostMessage.Message msg = new NotificationPostMessage.Message();
                    // Sender is set only when the Person and its name both exist; the time is the
                    // timestamp written as a decimal string.
                    if (msgStyle.getSenderPerson() != null && msgStyle.getSenderPerson().getName() != null) {
                        msg.sender = msgStyle.getSenderPerson().getName().toString();
                    }
                    if (msgStyle.getText() != null) {
                        msg.text = msgStyle.getText().toString();
                    }
                    msg.time = String.valueOf(msgStyle.getTimestamp());
                    messages.add(msg);
                }
            }

            List<NotificationPostMessage.Button> buttons = null;
            Notification.Action[] actions = notification.actions;
            if (actions != null && actions.length > 0) {
                buttons = new ArrayList<NotificationPostMessage.Button>();
                // Each button's id is its action index as text, which performAction parses back;
                // the type becomes 2 when the action carries remote inputs and otherwise stays 1.
                for (int i = 0; i < actions.length; i++) {
                    NotificationPostMessage.Button button = new NotificationPostMessage.Button();
                    if (actions[i].title != null) {
                        button.id = i + "";
                        button.text = actions[i].title.toString();
                    } else {
                        button.id = i + "";
                    }
                    button.type = 1;
                    if (actions[i].getRemoteInputs() != null) {
                        button.type = 2;
                    }
                    buttons.add(button);
                }
            }

            // Read per user, package and channel; this value is both a send filter and the
            // importance placed in the message.
            int importance = NotificationUtils.getFloatNotificationStatus(this,
                    sbn.getUserId(), sbn.getPackageName(),
                    notification.getChannelId());

            boolean openable = notification.contentIntent != null;

            boolean ongoing = (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;

            MirrorLogger.debug3("MirrorNotification",
                    "onNotificationPosted-> getPackageName:" + sbn.getPackageName() +
                    ", importance:" + importance + ", openable:" + openable +
                    ", ongoing:" + ongoing);

            // Values of 3 or more stop the send, after the entry has already been tracked above.
            if (importance >= 3) {
                MirrorLogger.debug3("MirrorNotification",
                        "ignore low importance notification.");
                return;
            }

            NotificationPostMessage message = new NotificationPostMessage.Builder()
                    .setId(messageKey)
                    .setSmallIcon(smallIcon)
                    .setAppName(appName)
                    .setWhen(when)
                    .setLargeIcon(largeIcon)
                    .setTitle(title)
                    .setText(text)
                    .setStyle(style)
                    .setBigPicture(bigPicture)
                    .setBigText(bigText)
                    .setLines(lines)
                    .setMessages(messages)
                    .setButtons(buttons)
                    .setImportance(importance)
                    .setGroup(notification.getGroup())
                    .setOpenable(openable)
                    .setRelayStyle(relayStyle)
                    .setOngoing(ongoing)
                    .build();

            MessageManagerImpl.get().sendNotificationPostMessage(message);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Listeners hear every removal, including notifications that were never relayed.
        for (NotificationListener listener : listeners) {
            listener.onRemoved(sbn);
        }

        super.onNotificationRemoved(sbn);

        // Only keys tracked in activeNotifications are reported to the PC, as a type 3 interaction
        // message carrying the key and the group.
        if (ConnectionManagerImpl.getInstance().findPcTerminal() != null) {
            Notification notification = sbn.getNotification();
            if (notification == null) {
                return ;
            }

            String key = buildNotificationKey(sbn);
            StatusBarNotification statusBarNotification = activeNotifications.get(key);
            if (statusBarNotification != null) {
                if (MessageManagerImpl.get() != null) {
                    NotificationInteractionMessage message = new NotificationInteractionMessage();
                    message.type = 3;
                    message.messageId = key;
                    message.group = notification.getGroup();
                    MessageManagerImpl.get().onNotificationRemoved(message);
                }
                // The key is untracked even when the message manager is gone, so a later removal
                // with the same key is not reported again.
                activeNotifications.remove(key);
            }
        }
    }

    /**
     * Fires the chosen action's PendingIntent with options set by
     * SdkCompatUtils.setBackgroundActivityStartMode; an out-of-range index or untracked key does
     * nothing, and the entry stays tracked afterwards.
     */
    public final void performAction(String messageId, int buttonId) {
        synchronized (activeNotifications) {
            StatusBarNotification statusBarNotification = activeNotifications.get(messageId);
            if (statusBarNotification != null) {
                Notification notification = statusBarNotification.getNotification();
                Notification.Action[] actions = notification.actions;
                if (actions != null && buttonId >= 0 && buttonId < actions.length) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    SdkCompatUtils.setBackgroundActivityStartMode(options);
                    try {
                        actions[buttonId].actionIntent.send(null,
                                0, null, null,null,null, options.toBundle());
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public final void startContentIntent(String messageId) {
        synchronized (activeNotifications) {
            // The entry is removed before launching, so repeated open requests for the same key do
            // nothing.
            StatusBarNotification sbn = activeNotifications.remove(messageId);
            if (sbn != null) {
                if(sbn.getNotification() == null
                        || sbn.getNotification().contentIntent == null){
                    return;
                }

                // PendingIntent.getIntent is not public, so it is called through ReflectionUtils
                // to learn the target package.
                Intent intent = (Intent) ReflectionUtils.invokeMethod(sbn.getNotification()
                                .contentIntent, Intent.class, "getIntent", null);
                // The target package comes from the intent's package, or else from the activity it
                // resolves to; it stays null if neither exists.
                String targetPkg = intent.getPackage();
                if(null == targetPkg){
                    ComponentName resolveActivity = intent.resolveActivity(getPackageManager());
                    if(null != resolveActivity) {
                        targetPkg = resolveActivity.getPackageName();
                    }
                }

                // Launches on the display that TaskStackManager reports for the target package,
                // with Display.DEFAULT_DISPLAY passed as its second argument.
                int displayId = TaskStackManager.get().getDisplayIdForPackage(targetPkg, Display.DEFAULT_DISPLAY);

                try {
                    ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
                    SdkCompatUtils.setBackgroundActivityStartMode(options);
                    sbn.getNotification().contentIntent.send(null, 0, null, null, null, null, options.toBundle());
                } catch (PendingIntent.CanceledException e) {
                    MirrorLogger.error2("MirrorNotification",
                            "PendingIntent send cancel", e);
                }
            }
        }
    }

    /**
     * Opens the notification's content on a new display for the connected PC. The entry is
     * untracked first, then the target activity is resolved; an unresolvable intent, an
     * unsupported app or a missing PC terminal ends the request without a launch.
     */
    public final void launchContentOnRemoteDisplay(String messageId) {
        synchronized (activeNotifications) {
            StatusBarNotification sbn = activeNotifications.remove(messageId);
            if (sbn != null) {
                if(sbn.getNotification() == null
                        || sbn.getNotification().contentIntent == null){
                    return;
                }

                Notification notification = sbn.getNotification();
                PendingIntent contentIntent = notification.contentIntent;

                Intent intent = (Intent) ReflectionUtils.invokeMethod(contentIntent, Intent.class,
                        "getIntent", null);

                ComponentName resolveActivity = intent.resolveActivity(getPackageManager());
                if(null == resolveActivity){
                    return ;
                }

                String targetPkg = resolveActivity.getPackageName();

                // Apps failing AppSupportUtils.isSupportSubScreenOld get a toast and no launch,
                // and the entry has already been removed by then.
                if(!AppSupportUtils.isSupportSubScreenOld(targetPkg)){
                    ToastUtils.showLongToastResId(R.string.mirror_notification_listener_service_toast);
                    return;
                }

                final Terminal terminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                if(terminal == null){
                    return ;
                }

                // Work that needs the new display runs in the callback: the PC is told about the
                // new screen, matching tasks are moved off the default display, then the content
                // intent is sent with launch options built from the callback's display.
                DisplayManagerImpl.getInstance().openDisplay(
                        DisplayHelper.buildDefaultConfig(terminal.getId(), true, false).build(),
                        terminal.getId(), targetPkg, display-> {
                            MessageManagerImpl.get().send(
                                    ScreenConfigurationChangedMessage.generateOnCreateMsg(
                                            terminal.getId(), display.getScreenId(), display.getPort(),
                                            display.getConfig(),
                                            2),
                                    terminal,
                                    null);

                            int displayId = display.getState();
                            ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
                            SdkCompatUtils.setBackgroundActivityStartMode(options);
                            if(!TextUtils.isEmpty(targetPkg)){
                                // Existing tasks matching the resolved activity move from the
                                // default display before the intent is sent.
                                TaskStackManager.get().moveMatchingTasks(resolveActivity,
                                        Display.DEFAULT_DISPLAY, displayId, false);
                            }
                            try {
                                contentIntent.send(null,
                                        0, null, null,
                                        null, null, options.toBundle());
                            } catch (PendingIntent.CanceledException e) {
                                MirrorLogger.error2("MirrorNotification",
                                        "PendingIntent send cancel", e);
                            }
                        });
            }
        }
    }
}
